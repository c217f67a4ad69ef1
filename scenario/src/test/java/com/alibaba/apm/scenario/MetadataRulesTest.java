/*
 * Loads one config holding a K8S interceptor named web-pods and a HOST interceptor named zone-a,
 * then calls each handler's beforeExec directly with pod or host metadata and a fresh span. The
 * pod test covers a matching and a non-matching label in one loop. The host test switches the zone
 * on one metadata object between two calls. Both tests rely on the handlers that the class-level
 * setUp registered.
 */
package com.alibaba.apm.scenario;

import com.alibaba.apm.common.k8s.HostMetadata;
import com.alibaba.apm.common.k8s.K8SMetadata;
import com.alibaba.apm.common.scenario.EagleEyeInterceptorHandlers;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * K8S and HOST interceptors under Env.ARMS, run by the host with the pod or host metadata.
 */
public class MetadataRulesTest {

    @BeforeClass
    public static void setUp() {
        RulePushTest.setUpHost();
        // The K8S metric reads podLabel.app and the HOST metric reads zoneId; each rule adds its
        // scenario when that string equals the quoted value. Only web-pod is declared with dump,
        // which the pod test relies on for the attachment check.
        ScenarioConfig.updateRuleConfigForTest(RulePushTest.json("{'scenarios':{'web-pod':{'name':'web-pod','dump':true}},"
                + "'eagleEyeInterceptors':[{'name':'web-pods','interceptorType':'K8S','beforeExec':true,"
                + "'bizMetrics':{'app':{'name':'app','value':'podLabel.app'}},'rules':{"
                + "'web-pod':{'name':'web-pod','condition':'p(app)~=\\\"web\\\"','beforeExec':true,'actions':['sn(web-pod)']}}},"
                + "{'name':'zone-a','interceptorType':'HOST','beforeExec':true,"
                + "'bizMetrics':{'zone':{'name':'zone','value':'zoneId'}},'rules':{"
                + "'zone-a':{'name':'zone-a','condition':'p(zone)~=\\\"a\\\"','beforeExec':true,'actions':['sn(zone-a)']}}}]}"),
                false, null, false);
    }

    @Test
    public void podRulesAddTheScenarioOnlyForMatchingLabels() {
        // "web" satisfies the rule and "db" does not, so the two passes check both outcomes with
        // the same assertions.
        for (String app : new String[]{"web", "db"}) {
            K8SMetadata pod = new K8SMetadata();
            pod.setPodLabels(Collections.singletonMap("app", app));
            SpanRecorder span = new SpanRecorder("pod", "check");
            EagleEyeInterceptorHandlers.getK8sEagleEyeInterceptorHandlers().get("web-pods").beforeExec(span, pod);
            assertEquals(app.equals("web"), span.hasScenario("web-pod"));
            // The pod metadata is attached under k8s.pod.metadata only when web-pod was added; for
            // db the lookup must yield null.
            assertEquals(app.equals("web") ? pod : null, span.getAttachments().get("k8s.pod.metadata"));
        }
    }

    @Test
    public void hostRulesAddTheScenarioOnlyForMatchingMetadata() {
        HostMetadata host = new HostMetadata();
        host.setZoneId("a");
        SpanRecorder span = new SpanRecorder("host", "check");
        EagleEyeInterceptorHandlers.getHostEagleEyeInterceptorHandlers().get("zone-a").beforeExec(span, host);
        assertEquals(Collections.singleton("zone-a"), span.getScenarios().keySet());

        // The same metadata object is reused with zone b, and a fresh span keeps the earlier
        // zone-a scenario from carrying over.
        host.setZoneId("b");
        span = new SpanRecorder("host", "check");
        EagleEyeInterceptorHandlers.getHostEagleEyeInterceptorHandlers().get("zone-a").beforeExec(span, host);
        assertTrue(span.getScenarios().isEmpty());
    }
}
