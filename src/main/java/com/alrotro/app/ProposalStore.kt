/*
 * Turns an incoming JSON document into one pending proposal stored under "proposal" in the
 * PlanStore, then commits it on confirmation. stage() normalizes a copy, computes candidate plans
 * and records the revision, periodVersion and restore setting seen at that moment. apply() must
 * receive the same id and finds those settings unchanged, then hands plans and settings to
 * store.replace in one call. A blank stored value means no proposal.
 */
package com.alrotro.app

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ProposalStore(
    private val store: PlanStore,
    private val automation: (JSONObject) -> Pair<JSONObject, List<Plan>>
) {
    fun current(): JSONObject? = store.get("proposal").takeIf { it.isNotBlank() }?.let(::JSONObject)

    fun clear() {
        store.put("proposal", "")
    }

    fun stage(document: JSONObject): JSONObject {
        // A copy round-tripped through text, so the caller's object is never modified.
        val copy = JSONObject(document.toString())
        // Gathers distinct non-blank per-interval restore values. At most one may exist, and it
        // must equal any top-level restore. For example, "ring", "ring" collapses to "ring" and is
        // copied up when no top-level value exists.
        val restores = copy.optJSONArray("intervals")?.let { a ->
            (0 until a.length()).mapNotNull { a.getJSONObject(it).optString("restore").takeIf(String::isNotBlank) }
        }.orEmpty().distinct()
        require(restores.size <= 1 && (restores.isEmpty() || !copy.has("restore") || copy.getString("restore") == restores.single())) { "结束恢复策略不一致，请核对方案" }
        if (!copy.has("restore") && restores.isNotEmpty()) copy.put("restore", restores.single())
        // plan_ready builds candidates from the existing plans. For the other two states,
        // automation receives the script or recurrence object, and its returned rule replaces that
        // object in the copy.
        val plans = when (copy.getString("status")) {
            "plan_ready" -> PlanJson.candidate(copy, store.plans())
            "script_ready", "recurrence_ready" -> automation(copy.getJSONObject(if (copy.getString("status") == "script_ready") "script" else "recurrence")).also { (rule, _) ->
                copy.put(if (copy.getString("status") == "script_ready") "script" else "recurrence", rule)
            }.second
            else -> throw IllegalArgumentException("此消息没有可确认的计划")
        }
        // Parses and re-serializes the period table into AcademicJson's normalized form.
        copy.optJSONObject("period_table")?.let { copy.put("period_table", AcademicJson.tableJson(AcademicJson.table(it))) }
        require(!copy.has("restore") || copy.getString("restore") in listOf("previous", "ring", "vibrate", "keep")) { "无效恢复策略" }
        // revision is handed to store.replace at apply time, and periodVersion and restoreBefore
        // are compared there.
        return JSONObject().put("id", UUID.randomUUID().toString()).put("document", copy).put("revision", store.revision())
            .put("periodVersion", store.get("periodVersion", "0").toLong()).put("restoreBefore", store.get("restore", "previous"))
            .put("candidate", PlanJson.array(plans)).also { store.put("proposal", it.toString()) }
    }

    fun apply(id: String) {
        val proposal = current() ?: throw IllegalStateException("没有待确认方案，请先发送安排")
        require(proposal.getString("id") == id) { "这份方案已更新，请确认最新方案" }
        // Rejects the proposal if the period table or restore setting changed after staging.
        require(proposal.getLong("periodVersion") == store.get("periodVersion", "0").toLong() && proposal.getString("restoreBefore") == store.get("restore", "previous")) { "作息或执行策略已变化，请重新生成方案" }
        val document = proposal.getJSONObject("document")
        // The empty proposal value is written in the same replace call, clearing the pending
        // proposal on commit.
        val values = mutableMapOf("proposal" to "")
        // The version advances from the staged value, for example 3 becomes "4".
        document.optJSONObject("period_table")?.let { values["periodTable"] = AcademicJson.tableJson(AcademicJson.table(it)).toString(); values["periodVersion"] = (proposal.getLong("periodVersion") + 1).toString() }
        if (document.has("restore")) values["restore"] = document.getString("restore")
        // Stores the rule that stage() already replaced with the automation output.
        if (document.getString("status") != "plan_ready") values["automation"] = document.getJSONObject(if (document.getString("status") == "script_ready") "script" else "recurrence").toString()
        val plans = proposal.getJSONArray("candidate").let { a -> (0 until a.length()).map { PlanJson.read(a.getJSONObject(it)) } }
        store.replace(plans, proposal.getLong("revision"), values)
    }
}
