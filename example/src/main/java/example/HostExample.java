package example;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.StatServer;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.elog.ELogInitializer;
import com.alibaba.apm.elog.ELogProcessor;
import com.alibaba.apm.elog.config.ELogConfig;

import java.io.FileReader;
import java.io.Reader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Does the host agent's part: starts the plug-ins, pushes their configs and calls them.
 * Arguments: the ELog properties file.
 */
public class HostExample {

    public static void main(String[] args) throws Exception {
        ELogInitializer.getInstance().initARMS();
        ConfigServer.push(load(args[0]), false);

        ELogProcessor.processStat("order", "create", 12, null);
        ELogProcessor.processStat("order", "create", 30, new IllegalStateException("stock, empty"));
        SpanContext ctx = new SpanContext("trace-1", "0.1", "OrderService");
        ctx.setEnterParams(new Object[]{"item-7", 3});
        ELogProcessor.processDetail("INFO", "order created for a long list of items", "create", null, ctx);
        ELogProcessor.processDetail("ERROR", "order failed", "create", "order", "{\"k\":\"a|b\"}",
                new IllegalStateException("stock empty"), ctx);

        System.out.println("== StatServer " + ELogConfig.getELogStatKey());
        for (Map.Entry<List<String>, long[]> entry : StatServer.getTotals(ELogConfig.getELogStatKey()).entrySet()) {
            System.out.println(entry.getKey() + " -> " + Arrays.toString(entry.getValue()));
        }
        System.out.println("== StoreServer " + ELogConfig.getELogDetailKey());
        for (String record : StoreServer.getRecords(ELogConfig.getELogDetailKey())) {
            System.out.println(record);
        }
        System.out.println("== span: exc=" + ctx.getLocalUserData("exc") + " dump=" + ctx.isDump()
                + " _DUMP_PARAMS=" + Arrays.toString((Object[]) ctx.getAttachment("_DUMP_PARAMS")));
    }

    private static Properties load(String file) throws Exception {
        Properties prop = new Properties();
        Reader reader = new FileReader(file);
        try {
            prop.load(reader);
        } finally {
            reader.close();
        }
        return prop;
    }
}
