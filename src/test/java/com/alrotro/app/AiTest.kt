/*
 * Drives the AI actions through the page bridge against a local DeepSeek server that accepts only
 * Phone.DEEPSEEK_KEY. The tests cover saving, testing and deleting the key, chatting until a
 * proposal is staged and then applied or cleared, reasoning-effort settings and cancelling, and
 * picking images. Each test starts the server before the app is used and hands its URL over
 * through the alrotro.deepseekUrl system property, which is cleared afterwards. A staged proposal
 * moves to the saved plans only when proposal_apply names its id.
 */
package com.alrotro.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import com.alrotro.app.stubs.DeepSeekServer
import com.alrotro.app.stubs.PageBridge
import com.alrotro.app.stubs.Phone
import java.io.File
import java.time.OffsetDateTime
import java.util.concurrent.CountDownLatch
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

class AiTest : AppTest() {
    /**
     * The server is built with the set of keys it accepts; any other key is answered with 401,
     * which the first assertion of keyIsCheckedKeptAndDeleted expects.
     */
    private val server = DeepSeekServer(setOf(Phone.DEEPSEEK_KEY))

    /**
     * Every test gets a freshly started server, so replies and state never carry over between
     * tests.
     */
    @Before fun startDeepSeek() { System.setProperty("alrotro.deepseekUrl", server.start().url) }
    @After fun stopDeepSeek() { server.stop(); System.clearProperty("alrotro.deepseekUrl") }

    @Test
    fun keyIsCheckedKeptAndDeleted() {
        // A wrong key is refused with the 401 message and leaves the API unconfigured, as the
        // following status shows.
        assertEquals("API Key 无效（401）", refused("ai_key", "key" to "sk-wrong-key-123"))
        assertFalse(ok("status").getBoolean("apiConfigured"))
        val saved = ok("ai_key", "key" to Phone.DEEPSEEK_KEY)
        assertTrue(saved.getBoolean("configured") && saved.getBoolean("available"))
        assertTrue(ok("status").getBoolean("apiConfigured"))
        assertTrue(ok("ai_test").getBoolean("available"))
        assertFalse(ok("ai_delete").getBoolean("configured"))
        // After deletion, ai_test fails with the configure-a-key message instead of reaching the
        // server.
        assertEquals("请先配置 DeepSeek API Key", refused("ai_test"))
    }

    @Test
    fun chatStagesAProposalThatIsAppliedOrCleared() {
        ok("ai_key", "key" to Phone.DEEPSEEK_KEY)
        val question = ok("ai_chat", "text" to "明天上午开会")
        // Progress messages arrive through the bridge before the final reply, and their order is
        // asserted exactly, so adding, dropping or reordering a stage breaks this line.
        assertEquals(listOf("preparing", "sending", "waiting", "receiving", "validating"), PageBridge.replies.filter { it.has("progress") }.map { it.getString("progress") })
        // Free text that is not a plan document comes back as a clarification question that quotes
        // the user's words.
        assertEquals("clarification_required", question.getJSONObject("document").getString("status"))
        assertTrue(question.getJSONObject("document").getString("question").contains("明天上午开会"))

        // withNano(0) keeps the ISO strings at whole seconds: if now is 10:15:30.4, start is
        // 11:15:30 and end is 13:15:30, both in the future.
        val start = OffsetDateTime.now().plusHours(1).withNano(0)
        val document = JSONObject().put("schema_version", 1).put("status", "plan_ready").put("time_zone", "Asia/Shanghai").put("operation", "add")
            .put("intervals", JSONArray().put(JSONObject().put("start", start.toString()).put("end", start.plusHours(2).toString()).put("mode", "silent").put("label", "开会")))
        // A plan document sent as chat text is staged as a proposal with one candidate, status
        // shows the same proposal id, and proposal_clear empties it.
        val staged = ok("ai_chat", "text" to document.toString()).getJSONObject("proposal")
        assertEquals(1, staged.getJSONArray("candidate").length())
        assertEquals(staged.getString("id"), ok("status").getJSONObject("proposal").getString("id"))
        assertTrue(ok("proposal_clear").isNull("proposal"))

        // The proposal is staged again because clearing dropped the first one; applying it by id
        // saves revision 1 and leaves no staged proposal.
        val proposal = ok("ai_chat", "text" to document.toString()).getJSONObject("proposal")
        val applied = ok("proposal_apply", "proposalId" to proposal.getString("id"))
        assertEquals("开会", applied.getJSONArray("plans").getJSONObject(0).getString("label"))
        assertEquals(1L, applied.getLong("revision"))
        assertTrue(applied.isNull("proposal"))

        // Three chat rounds were sent, and the history holds six messages for them until ai_clear
        // empties it.
        assertEquals(6, ok("ai_history").getJSONArray("messages").length())
        ok("ai_clear")
        assertEquals(0, ok("ai_history").getJSONArray("messages").length())
    }

    @Test
    fun settingsAndCancel() {
        assertEquals("low", ok("ai_settings", "effort" to "low").getString("effort"))
        // Only low, high or max are accepted; off is refused and the stored effort stays low, as
        // status then shows.
        assertEquals("思考强度只能为 low、high 或 max，不能关闭思考", refused("ai_settings", "effort" to "off"))
        assertEquals("low", ok("status").getString("reasoningEffort"))

        ok("ai_key", "key" to Phone.DEEPSEEK_KEY)
        // Holds the chat at its first step on the native queue, so the cancel arrives while it runs.
        val hold = CountDownLatch(1)
        Core.executor.execute { hold.await() }
        PageBridge.replies.clear()
        PageBridge.send(JSONObject().put("requestId", "chat").put("action", "ai_chat").put("text", "今晚安静").toString())
        // The cancel is answered while the chat is still queued behind the held task; countDown
        // then releases it, and the chat replies with the cancelled error.
        ok("ai_cancel")
        hold.countDown()
        // await looks up the reply by its requestId; !! fails the test if the chat never answers.
        val cancelled = PageBridge.await("chat")!!
        assertEquals("请求已取消", cancelled.getString("error"))
        // A later chat gets a normal reply, so a cancel does not block the next request.
        assertEquals("clarification_required", ok("ai_chat", "text" to "今晚安静").getJSONObject("document").getString("status"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun picksRemovesAndSendsImages() {
        ok("ai_key", "key" to Phone.DEEPSEEK_KEY)
        // Registering the picker provider lets the content URIs from Phone.Picker.uri resolve to
        // the files written below.
        Robolectric.setupContentProvider(Phone.Picker::class.java, Phone.Picker.AUTHORITY)
        val uris = listOf("a", "b").map { name ->
            val file = File(app.cacheDir, "$name.png")
            // The sources are 40×30 PNGs, yet the returned preview is asserted to be a JPEG data
            // URI.
            file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            Phone.Picker.uri(file)
        }
        PageBridge.replies.clear()
        PageBridge.send(JSONObject().put("requestId", "image").put("action", "ai_image").toString())
        val picker = shadowOf(activity.get()).nextStartedActivityForResult
        // 5001 is the request code for the image picker; LogTest expects 5003 for the log export.
        assertEquals(5001, picker.requestCode)
        // Both images are delivered as ClipData, the multiple-selection form, with the first added
        // through newRawUri and the second as an extra item.
        val picked = Intent().apply { clipData = ClipData.newRawUri("", uris[0]).apply { addItem(ClipData.Item(uris[1])) } }
        shadowOf(activity.get()).receiveResult(picker.intent, Activity.RESULT_OK, picked)
        val images = PageBridge.await("image")!!.getJSONObject("data").getJSONArray("images")
        assertEquals(2, images.length())
        assertTrue(images.getJSONObject(0).getString("preview").startsWith("data:image/jpeg;base64,"))

        // Removing the first image by id leaves only the second in the list.
        val left = ok("ai_remove_image", "imageId" to images.getJSONObject(0).getString("id")).getJSONArray("images")
        assertEquals(images.getJSONObject(1).getString("id"), left.getJSONObject(0).getString("id"))
        // Empty text with one attached image still gets a reply whose summary counts one image,
        // and the reply lists no attached images afterwards.
        val answer = ok("ai_chat", "text" to "")
        assertTrue(answer.getJSONObject("document").getString("summary").contains("1 张图片"))
        assertEquals(0, answer.getJSONArray("images").length())
    }
}
