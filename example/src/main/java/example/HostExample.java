/*
 * Plays the host agent for two plug-ins in one run. It starts ELog for ARMS and pushes the ELog
 * properties read from args[0] at application level. It then makes two stat calls and two detail
 * calls, and prints the stat totals, the stored records and the span marks. Next it registers the
 * running application's loaders and class path, starts the scenario plug-in for ARMS, pushes the
 * rule JSON from args[1] under the scenario rule key and waits for server interceptors. Finally
 * two pay calls go through the interceptors and the span listeners, and the scenario totals are
 * printed; both arguments are required.
 */
package example;

import com.alibaba.apm.common.config.ArmsConfigServer;
import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.ArmsStatServer;
import com.alibaba.apm.common.stat.StatServer;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.common.trace.ArmsTraceObserver;
import com.alibaba.apm.elog.ELogInitializer;
import com.alibaba.apm.elog.ELogProcessor;
import com.alibaba.apm.elog.config.ELogConfig;
import com.alibaba.apm.scenario.EagleEyeScenarioInterceptorHandler;
import com.alibaba.apm.scenario.Env;
import com.alibaba.apm.scenario.ScenarioConfig;
import com.alibaba.apm.scenario.config.ScenarioConfigHandler;
import com.alibaba.apm.scenario.listener.ScenarioSpanListener;
import com.navercorp.pinpoint.bootstrap.arms.WebAppClassloaderContainer;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Does the host agent's part: starts the plug-ins, pushes their configs and calls them.
 * Arguments: the ELog properties file, the scenario rule JSON file.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        ELogInitializer.getInstance().initARMS();
        ConfigServer.push(load(args[0]), false);

        ELogProcessor.processStat("order", "create", 12, null);
        // The comma in the message ends up as ';' in the stat key, as the ELog tests show for
        // processStat.
        ELogProcessor.processStat("order", "create", 30, new IllegalStateException("stock, empty"));
        SpanContext ctx = new SpanContext("trace-1", "0.1", "OrderService");
        // These params are printed as _DUMP_PARAMS only if the pushed file turns on
        // profiler.elog.enableRecordParams, since only the second detail call below passes an
        // exception; otherwise the attachment prints as null.
        ctx.setEnterParams(new Object[]{"item-7", 3});
        ELogProcessor.processDetail("INFO", "order created for a long list of items", "create", null, ctx);
        // The '|' inside the ext JSON is stored as ','.
        ELogProcessor.processDetail("ERROR", "order failed", "create", "order", "{\"k\":\"a|b\"}",
                new IllegalStateException("stock empty"), ctx);

        printTotals("StatServer " + ELogConfig.getELogStatKey(), StatServer.getTotals(ELogConfig.getELogStatKey()));
        System.out.println("== StoreServer " + ELogConfig.getELogDetailKey());
        for (String record : StoreServer.getRecords(ELogConfig.getELogDetailKey())) {
            System.out.println(record);
        }
        System.out.println("== span: exc=" + ctx.getLocalUserData("exc") + " dump=" + ctx.isDump()
                + " _DUMP_PARAMS=" + Arrays.toString((Object[]) ctx.getAttachment("_DUMP_PARAMS")));

        // scenario part: the loaders and class path the application runs on, then the rule push
        ClassLoader appLoader = HostExample.class.getClassLoader();
        // The same loader serves as both parent and child, and the class path list is
        // java.class.path split on the platform separator.
        WebAppClassloaderContainer.set(appLoader, appLoader,
                Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        // Lowers RANDOM_SLEEP from its default of 30000 before init.
        ScenarioConfig.RANDOM_SLEEP = 100;
        ScenarioConfig.init(Env.ARMS);
        Properties rules = new Properties();
        rules.setProperty(ScenarioConfigHandler.SCENARIO_RULE_CONFIG_KEY,
                new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
        ArmsConfigServer.getInstance().push(rules, false);
        // Polls up to 600 times at 100 ms, about 60 s, for server handlers, and goes on even if
        // none appear.
        for (int i = 0; i < 600 && EagleEyeScenarioInterceptorHandler.getServerEagleEyeInterceptorHandlers().isEmpty(); i++) {
            Thread.sleep(100);
        }
        System.out.println("== handlers\n" + EagleEyeScenarioInterceptorHandler.getAllInterceptorsMapping());

        for (int amount : new int[]{250, 40}) {
            SpanRecorder span = new SpanRecorder("com.demo.OrderService", "pay");
            // Each amount is passed as the intercepted call's argument.
            EagleEyeScenarioInterceptorHandler.handleServerEagleEyeInterceptorBeforeExec(
                    "com.demo.OrderService@pay", span, amount);
            System.out.println("== span of pay(" + amount + ") got scenarios " + span.getScenarios().keySet());

            // the host joins the rule's scenarios to its span and calls the span listeners
            SpanContext spanContext = new SpanContext("trace-" + amount, "0", "com.demo.OrderService");
            spanContext.setRpcType(2);
            spanContext.setMethod("pay");
            spanContext.setResultCode("00");
            spanContext.setParentAppId("shop-web");
            // Integer division makes the use time 25 for 250 and 4 for 40.
            spanContext.setUseTime(amount / 10);
            for (String name : span.getScenarios().keySet()) {
                // getCustomScenaio looks in the global map before the app map and returns a clone,
                // or null when neither map has the name.
                spanContext.putScenario(name, ScenarioConfig.getCustomScenaio(name));
            }
            // Receive before send, the order of a server call.
            ArmsTraceObserver.getInstance().afterServerRecv(spanContext);
            ArmsTraceObserver.getInstance().afterServerSend(spanContext);
        }
        printTotals("ArmsStatServer " + ScenarioSpanListener.SCENARIO_STAT_KEY,
                ArmsStatServer.getInstance().getTotals(ScenarioSpanListener.SCENARIO_STAT_KEY));
    }

    /**
     * Prints one line per stat key: the key list, then its totals array.
     */
    private static void printTotals(String title, Map<List<String>, long[]> totals) {
        System.out.println("== " + title);
        for (Map.Entry<List<String>, long[]> entry : totals.entrySet()) {
            System.out.println(entry.getKey() + " -> " + Arrays.toString(entry.getValue()));
        }
    }

    private static Properties load(String file) throws Exception {
        Properties prop = new Properties();
        // FileReader decodes with the platform default charset; the finally closes the reader even
        // when load fails.
        Reader reader = new FileReader(file);
        try {
            prop.load(reader);
        } finally {
            reader.close();
        }
        return prop;
    }
}
