/*
 * Keeps plans, key-value settings and an execution event log in one SQLite database at schema
 * version 1. The methods that replace plans or the period table compare a stored counter with the
 * caller's expected value and bump it inside a transaction. A caller holding stale data gets an
 * IllegalArgumentException instead of overwriting newer data. Runtime state is held as one JSON
 * string in the meta table, and the event log is trimmed to at most 500 of its newest rows.
 */
package com.alrotro.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class PlanStore(context: Context, databaseName: String = "alrotro.db") :
    SQLiteOpenHelper(context, databaseName, null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE plans(id TEXT PRIMARY KEY, start INTEGER NOT NULL, end INTEGER NOT NULL, mode INTEGER NOT NULL, label TEXT NOT NULL, enabled INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY, v TEXT NOT NULL)")
        db.execSQL("CREATE TABLE events(seq INTEGER PRIMARY KEY AUTOINCREMENT, at INTEGER NOT NULL, plan TEXT, revision INTEGER NOT NULL, result TEXT NOT NULL, detail TEXT NOT NULL, actual INTEGER NOT NULL)")
        db.execSQL("CREATE INDEX events_plan ON events(plan,seq)")
    }
    /**
     * Any version change fails rather than migrating.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) =
        throw IllegalStateException("不支持的数据库升级")

    /**
     * Returns fallback when the key has no row.
     */
    fun get(key: String, fallback: String = ""): String = readableDatabase.rawQuery(
        "SELECT v FROM meta WHERE k=?", arrayOf(key)
    ).use { if (it.moveToFirst()) it.getString(0) else fallback }

    /**
     * CONFLICT_REPLACE makes this an upsert on k.
     */
    fun put(key: String, value: String) {
        writableDatabase.insertWithOnConflict(
            "meta", null, ContentValues().apply { put("k", key); put("v", value) }, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    fun revision(): Long = get("revision", "0").toLong()

    /**
     * enabled is stored as 1 or 0 and reads back as true only for 1.
     */
    fun plans(): List<Plan> = readableDatabase.rawQuery(
        "SELECT id,start,end,mode,label,enabled FROM plans ORDER BY start", null
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(
        Plan(cursor.getString(0), cursor.getLong(1), cursor.getLong(2), cursor.getInt(3),
            cursor.getString(4), cursor.getInt(5) == 1)
    ) } }

    /**
     * Validation runs before the transaction. The revision check, the full delete, the inserts and
     * the counter bump then commit together, so a mismatch or a failed insert leaves the old plans
     * in place. Metadata entries are written after the revision key.
     */
    fun replace(plans: List<Plan>, expectedRevision: Long, metadata: Map<String, String> = emptyMap()) {
        PlanRules.validate(plans)
        val db = writableDatabase
        db.beginTransaction()
        try {
            if (revision() != expectedRevision) throw IllegalArgumentException("计划已变化，请刷新后重试")
            db.delete("plans", null, null)
            plans.forEach { plan ->
                db.insertOrThrow("plans", null, ContentValues().apply {
                    put("id", plan.id); put("start", plan.start); put("end", plan.end)
                    put("mode", plan.mode); put("label", plan.label); put("enabled", if (plan.enabled) 1 else 0)
                })
            }
            put("revision", (expectedRevision + 1).toString())
            metadata.forEach { (k, v) -> put(k, v) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    fun saveTable(table: JSONObject?, expectedVersion: Long) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // Uses the same expected-counter check as replace, but on periodVersion. A null table
            // stores an empty string, and the version is bumped in both cases.
            if (get("periodVersion", "0").toLong() != expectedVersion)
                throw IllegalArgumentException("课时表已变化，请重新打开后编辑")
            val normalized = table?.let { AcademicJson.tableJson(AcademicJson.table(it)).toString() } ?: ""
            put("periodTable", normalized)
            put("periodVersion", (expectedVersion + 1).toString())
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    // 解析缺失字段时使用默认值。
    fun state(): RunState = JSONObject(get("runtime", "{}")).let {
        // has() keeps an absent expected as null rather than 0, and a missing or blank activeId
        // also reads back as null.
        RunState(it.optBoolean("session"), it.optInt("before", 2),
            if (it.has("expected")) it.getInt("expected") else null,
            it.optBoolean("suppressed"), it.optString("activeId").ifBlank { null })
    }

    /**
     * With org.json, putting a null expected or activeId removes that key, which the reader turns
     * back into null.
     */
    fun state(s: RunState) = put("runtime", JSONObject().put("session", s.session)
        .put("before", s.before).put("expected", s.expected)
        .put("suppressed", s.suppressed).put("activeId", s.activeId).toString())

    fun log(plan: String?, result: String, detail: String, actual: Int) {
        // Unknown results become other only in the AppLog line, while the events row keeps result
        // unchanged.
        val safeResult = result.takeIf { it in setOf("ignored", "ended", "manual", "applied", "preserved", "restored", "failed") } ?: "other"
        AppLog.record("execution result=$safeResult actual=$actual revision=${revision()}")
        val db = writableDatabase
        db.insertOrThrow("events", null, ContentValues().apply {
            put("at", System.currentTimeMillis()); put("plan", plan); put("revision", revision())
            put("result", result); put("detail", detail); put("actual", actual)
        })
        // Deletes every row whose seq is at most MAX(seq)-500, so with a highest seq of 620 the
        // rows up to 120 are removed.
        db.execSQL("DELETE FROM events WHERE seq <= (SELECT MAX(seq)-500 FROM events)")
    }

    /**
     * Returns the 100 newest events, newest first, and a null plan leaves the plan key out of its
     * JSON object.
     */
    fun events(): JSONArray = readableDatabase.rawQuery(
        "SELECT at,plan,revision,result,detail,actual FROM events ORDER BY seq DESC LIMIT 100", null
    ).use { c -> JSONArray().also { a -> while (c.moveToNext()) a.put(JSONObject()
        .put("at", c.getLong(0)).put("plan", c.getString(1)).put("revision", c.getLong(2))
        .put("result", c.getString(3)).put("detail", c.getString(4)).put("actual", c.getInt(5))) } }
}
