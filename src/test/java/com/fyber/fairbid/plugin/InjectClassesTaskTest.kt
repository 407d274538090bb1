/*
 * Injects once, before all tests, into an app depending on every network's SDK plus a later jar
 * that repeats an AppLovin class, then loads the merged output with a URLClassLoader. Each hook
 * test builds SDK objects and calls their methods by reflection, then reads the latest calls
 * recorded by that network's interceptor object. The remaining tests check the status class,
 * repeat builds and the merged jar's entries. Tests share the output and the interceptors, so each
 * reads only its own latest calls.
 */
package com.fyber.fairbid.plugin

import com.fyber.fairbid.adtransparency.interceptors.Interceptor
import com.fyber.fairbid.adtransparency.interceptors.applovin.AppLovinInterceptor
import com.fyber.fairbid.adtransparency.interceptors.chartboost.ChartboostInterceptor
import com.fyber.fairbid.adtransparency.interceptors.ironsource.IronSourceInterceptor
import com.fyber.fairbid.adtransparency.interceptors.mintegral.MintegralInterceptor
import com.fyber.fairbid.adtransparency.interceptors.pangle.PangleInterceptor
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.adtransparency.interceptors.vungle.VungleInterceptor
import com.fyber.fairbid.example.PluginHost
import com.fyber.fairbid.internal.Constants
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.jar.JarEntry
import java.util.jar.JarFile
import java.util.jar.JarOutputStream
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** One injection run of the debug variant over the seven stand-in SDKs, as the plugin registers it. */
class InjectClassesTaskTest {
    companion object {
        lateinit var output: File
        lateinit var loader: ClassLoader
        lateinit var appClass: File
        val work: File = Files.createTempDirectory("inject").toFile()
        val repo = File(work, "repo")
        lateinit var sdks: List<File>

        /**
         * Every network's SDK is a dependency, so the collector knows each jar; the debug variant
         * is injected with work/classes as the app's classes.
         */
        fun build(dir: String, jars: List<File>) = PluginHost.inject(
            PluginHost.androidApp(File(work, dir), repo, MediationNetwork.values().map { "${PluginHost.coordinates(it)}:${PluginHost.SDK_VERSION}" }),
            "debug", jars, listOf(File(work, "classes"))
        )

        @JvmStatic
        @BeforeAll
        fun inject() {
            // Publishes one jar per network into the shared repo, in enum order.
            sdks = MediationNetwork.values().map { PluginHost.publishSdk(repo, it) }
            // Its bytes need only come through the merge unchanged.
            appClass = File(work, "classes/com/example/app/Main.class").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
            // A later jar with a manifest and its own copy of an SDK class
            val stale = File(work, "stale.jar").apply {
                JarOutputStream(outputStream()).use {
                    it.putNextEntry(JarEntry("META-INF/MANIFEST.MF"))
                    it.putNextEntry(JarEntry("com/applovin/impl/sdk/utils/o.class"))
                    it.write(byteArrayOf(9))
                }
            }
            // The stale jar is listed after every SDK, so its copy of the class comes second.
            output = build("app", sdks + stale)
            // A child of the test's class loader, which it asks first, so the interceptor objects
            // the hooks call are the ones the assertions read; the Android jar supplies platform
            // classes.
            loader = URLClassLoader(arrayOf(output.toURI().toURL(), PluginHost.androidJar.toURI().toURL()), javaClass.classLoader)
        }
    }

    /**
     * Picks the first public constructor with as many parameters as there are args, without
     * checking their types.
     */
    private fun new(name: String, vararg args: Any?) =
        loader.loadClass(name).constructors.first { it.parameterCount == args.size }.newInstance(*args)

    /**
     * On a Class it invokes a static method, on anything else an instance method, matched by name
     * and parameter count only.
     */
    private fun Any.call(name: String, vararg args: Any?): Any? {
        val type = this as? Class<*> ?: javaClass
        return type.methods.first { it.name == name && it.parameterCount == args.size }.invoke(if (this is Class<*>) null else this, *args)
    }

    /**
     * Interceptors are shared by all tests, so only the latest calls belong to the calling test.
     */
    private fun Interceptor.last(count: Int = 1) = calls.takeLast(count)

    @Test
    fun appLovinHookGetsTheFullResponse() {
        // The hook must pass on this very JSONObject, the one the ad was built from.
        val response = JSONObject("""{"ad_id":42}""")
        loader.loadClass("com.applovin.impl.sdk.utils.o").call("a", null, new("com.applovin.impl.sdk.ad.AppLovinAdImpl", response))
        assertEquals(listOf(listOf("processAd", response)), AppLovinInterceptor.INSTANCE.last())
    }

    @Test
    fun chartboostHooksGetTheLoadParamsOnShow() {
        // Each ad is cached with a bid first, and the hook reports that bid when show runs, in
        // call order.
        new("com.chartboost.sdk.ads.Rewarded", "default").apply { call("cache", "bid-r") }.call("show")
        new("com.chartboost.sdk.ads.Interstitial", "default").apply { call("cache", "bid-i") }.call("show")
        assertEquals(
            listOf(
                listOf("processLoadParamsOnShow", Constants.AdType.REWARDED, "bid-r"),
                listOf("processLoadParamsOnShow", Constants.AdType.INTERSTITIAL, "bid-i")
            ),
            ChartboostInterceptor.INSTANCE.last(2)
        )
    }

    @Test
    fun ironSourceHooksGetTheControllerMessages() {
        val controller = "com.ironsource.sdk.controller.WebController"
        val dispatcher = new("com.ironsource.sdk.controller.MessageDispatcher")
        // Each entry call gives two records: one naming the entry class and method, then one
        // through MessageDispatcher.messageHandler.
        new("$controller\$JSInterface", dispatcher).call("onShowInterstitialSuccess", "{}")
        // The URL given to onPageFinished becomes the payload of the pageFinished message.
        new("$controller\$ViewClient", dispatcher).call("onPageFinished", null, "https://ad")
        assertEquals(
            listOf(
                listOf("javascriptInterface", "$controller\$JSInterface", "onShowInterstitialSuccess", "{}", dispatcher),
                listOf("javascriptMessage", "com.ironsource.sdk.controller.MessageDispatcher", "messageHandler", "onShowInterstitialSuccess", "{}"),
                listOf("onPageFinished", "$controller\$ViewClient", "onPageFinished", null, "https://ad"),
                listOf("javascriptMessage", "com.ironsource.sdk.controller.MessageDispatcher", "messageHandler", "pageFinished", "https://ad")
            ),
            IronSourceInterceptor.INSTANCE.last(4)
        )
    }

    @Test
    fun mintegralHooksGetTheCampaignAndTheUnit() {
        // One ad, whose end_screen_url the later hook reports.
        val campaign = JSONObject("""{"ads":[{"end_screen_url":"https://end"}]}""")
        val unit = loader.loadClass("com.mbridge.msdk.foundation.entity.CampaignUnit").call("parseCampaignUnit", campaign, "req-1")
        val ad = (unit!!.javaClass.getField("ads").get(unit) as List<*>).first()
        // The activity is built with unit-1 and that ad, and onCreate maps the unit id to the ad's
        // end-screen URL.
        new("com.mbridge.msdk.reward.player.MBRewardVideoActivity", "unit-1", ad, "https://t").call("onCreate", null)
        assertEquals(
            listOf(
                listOf("parseCampaignUnit", "com.mbridge.msdk.foundation.entity.CampaignUnit", "parseCampaignUnit", campaign, "req-1"),
                listOf("addInstanceIdToUnitIdMapping", "unit-1", "https://end")
            ),
            MintegralInterceptor.INSTANCE.last(2)
        )
    }

    @Test
    fun pangleHookGetsTheShownAd() {
        val ads = arrayListOf(new("com.bytedance.sdk.openadsdk.core.f0.u", new("com.bytedance.sdk.openadsdk.AdSlot", "code-1")))
        val ad = new("com.bytedance.sdk.openadsdk.b.m.h", new("com.bytedance.sdk.openadsdk.core.f0.a", "req-9", ads))
        ad.call("show", null)
        // The fourth value is a JSON string, parsed here to read request_id.
        val (method, codeId, adType, json) = PangleInterceptor.INSTANCE.last().single()
        assertEquals(listOf("capture", "code-1", "rewarded", "req-9"), listOf(method, codeId, adType, JSONObject(json as String).get("request_id")))
        // shown being true means the ad's own show still ran after the hook.
        assertEquals(true, ad.javaClass.getField("shown").get(ad))
    }

    @Test
    fun unityAdsHookGetsTheEvent() {
        val category = loader.loadClass("com.unity3d.services.core.webview.WebViewEventCategory").enumConstants.first()
        val params = arrayOf<Any>("shown")
        val app = new("com.unity3d.services.core.webview.WebViewApp").apply { call("sendEvent", category, category, params) }
        assertEquals(listOf(listOf("captureEvent", category, category, params)), UnityAdsInterceptor.INSTANCE.last())
        // The method's own sending still happens, and sent records it as the category twice, then
        // the params.
        assertEquals(listOf("$category.$category shown"), app.javaClass.getField("sent").get(app))
    }

    @Test
    fun vungleHookGetsTheAdAndPlacement() {
        val ad = new("com.vungle.ads.internal.model.AdPayload", "event-1")
        val placement = new("com.vungle.ads.internal.model.Placement", "placement-1")
        val client = new("com.vungle.ads.internal.ui.VungleWebClient", ad, placement).apply { call("onPageFinished", null, "https://ad") }
        assertEquals(listOf(listOf("processAd", ad, placement)), VungleInterceptor.INSTANCE.last())
        // ready shows the client's own onPageFinished still ran.
        assertEquals(true, client.javaClass.getField("ready").get(client))
    }

    @Test
    fun injectionStatusTellsEveryNetworkFullyTransformed() {
        val expected = MediationNetwork.values().associate { it.canonicalName to true } +
            mapOf("pluginVersion" to System.getProperty("projectVersion"), "agpVersion" to "7.4.2")
        assertEquals(expected, PluginHost.injectionStatus(output))
    }

    @Test
    fun aLaterBuildInTheSameProcessInjectsAgainAndNoBuildChangesItsInputJars() {
        // Each input SDK jar must list the same entries as its namesake under
        // app/build/intermediates.
        assertEquals(sdks.map(PluginHost::entries), sdks.map { PluginHost.entries(File(work, "app/build/intermediates/${it.name}")) })
        // A fresh app in work/later, built in the same process, must give the same entries as the
        // first build.
        assertEquals(PluginHost.entries(output), PluginHost.entries(build("later", sdks)))
    }

    @Test
    fun mergedJarKeepsTheFirstCopyOfEachEntryAndNoMetaInf() {
        JarFile(output).use { jar ->
            val names = jar.entries().toList().map { it.name }
            assertFalse(names.any { it.startsWith("META-INF") })
            // The SDK's copy came first, so the stale jar's copy is dropped along with its
            // manifest.
            assertEquals(1, names.count { it == "com/applovin/impl/sdk/utils/o.class" })
            // The app class's bytes come through unchanged.
            assertEquals(appClass.readBytes().toList(), jar.getInputStream(jar.getEntry("com/example/app/Main.class")).readBytes().toList())
        }
    }
}
