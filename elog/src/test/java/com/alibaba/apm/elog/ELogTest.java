/*
 * Exercises the ELog plug-in through its static entry points: each test pushes properties into
 * ConfigServer, calls ELogProcessor, and reads the effect back from ELogConfig, from the
 * StatServer totals under the stat key and from the StoreServer records under the detail key.
 * setUp runs before every test and restores an ARMS setup: ELog and detail on, stack traces and
 * parameter recording off, and a content cap of 4096. The servers are static and keep their data
 * between tests. Assertions therefore look only at the newest records, compare record counts taken
 * before a call, or use stat keys that carry names or services specific to the test.
 */
package com.alibaba.apm.elog;

import com.alibaba.apm.common.config.ConfigServer;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.StatServer;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.common.utils.EagleEyeCoreUtil;
import com.alibaba.apm.elog.config.ELogConfig;
import com.alibaba.apm.elog.config.ELogConfigHandler;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ELogTest {

    /**
     * Local address as EagleEyeCoreUtil reports it; it is the first element of every stat key and
     * the second field of every detail record asserted below.
     */
    private static final String IP = EagleEyeCoreUtil.getLocalAddress();

    @Before
    public void setUp() {
        // initARMS selects the ARMS stat and detail keys and the profiler.-prefixed property
        // names, which undoes an initEagleEye left by an earlier test.
        ELogInitializer.getInstance().initARMS();
        if (!ConfigServer.getConfigHandlers().contains(ELogConfigHandler.getInstance())) {
            // the host registers the handler again after a test of shutdown
            ConfigServer.addConfigHandler(ELogConfigHandler.getInstance());
        }
        // false means an application-level push; a global push changes none of these values, as
        // the second test shows, so the defaults have to go in at this level.
        push(false, "profiler.elog.enableELog", "true", "profiler.elog.enableELogDetail", "true",
                "profiler.elog.enableELogStackTrace", "false", "profiler.elog.enableRecordParams", "false",
                "profiler.tprof.eLogContentMaxLen", "4096");
    }

    /**
     * keyValues alternates name and value, so it must have an even length; an odd count throws
     * ArrayIndexOutOfBoundsException when reading the last value. A repeated name overwrites its
     * earlier value in prop.
     */
    private static void push(boolean isGlobal, String... keyValues) {
        Properties prop = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            prop.setProperty(keyValues[i], keyValues[i + 1]);
        }
        ConfigServer.push(prop, isGlobal);
    }

    /**
     * Returns the newest count records under the current detail key, oldest first, as a subList
     * view of the list getRecords returned; it throws if fewer than count are stored.
     */
    private static List<String> lastRecords(int count) {
        List<String> records = StoreServer.getRecords(ELogConfig.getELogDetailKey());
        return records.subList(records.size() - count, records.size());
    }

    /**
     * Looks up the totals of one stat key, where absent fields are null in the list; the lookup
     * gives null when nothing was counted. The first total is the call count and the second the
     * sum of the costs: costs 7 and 5 give {2, 12}.
     */
    private static long[] stat(String... keys) {
        return StatServer.getTotals(ELogConfig.getELogStatKey()).get(Arrays.asList(keys));
    }

    @Test
    public void initSetsKeysAndRegistersTheHandlerOnceUntilShutdown() {
        // Switching between initEagleEye and initARMS changes the keys each time, yet the handler
        // stays registered exactly once, as the frequency of 1 checks.
        ELogInitializer.getInstance().initEagleEye();
        assertEquals(ELogConfig.EAGLEEYE_ELOG_STAT_KEY, ELogConfig.getELogStatKey());
        assertEquals(ELogConfig.EAGLEEYE_ELOG_DETAIL_KEY, ELogConfig.getELogDetailKey());
        ELogInitializer.getInstance().initARMS();
        assertEquals(ELogConfig.ARMS_ELOG_STAT_KEY, ELogConfig.getELogStatKey());
        assertEquals(ELogConfig.ARMS_ELOG_DETAIL_KEY, ELogConfig.getELogDetailKey());
        assertEquals(1, Collections.frequency(ConfigServer.getConfigHandlers(), ELogConfigHandler.getInstance()));

        // After shutdown the handler is gone, which is why setUp adds it back.
        ELogInitializer.getInstance().shutdown();
        assertFalse(ConfigServer.getConfigHandlers().contains(ELogConfigHandler.getInstance()));
    }

    @Test
    public void armsPushReadsProfilerNamesAndGlobalPushChangesNothing() {
        // Under ARMS only the profiler. names take effect: the bare enableELog is ignored, so ELog
        // stays on while the other four settings change.
        push(false, "profiler.elog.enableELogDetail", "false", "profiler.elog.enableELogStackTrace", "true",
                "profiler.elog.enableRecordParams", "true", "profiler.tprof.eLogContentMaxLen", "10",
                "enableELog", "false");
        assertTrue(ELogConfig.isEnableELog());
        assertFalse(ELogConfig.isEnableELogDetail());
        assertTrue(ELogConfig.isEnableELogStackTrace());
        assertTrue(ELogConfig.isEnableRecordParams());
        assertEquals(10, ELogConfig.getELogContentMaxLen());

        // The global push leaves both values as the application push set them.
        push(true, "profiler.elog.enableELog", "false", "profiler.tprof.eLogContentMaxLen", "99");
        assertTrue(ELogConfig.isEnableELog());
        assertEquals(10, ELogConfig.getELogContentMaxLen());

        // A non-numeric length is rejected, and the last valid value, 10, stays.
        push(false, "profiler.tprof.eLogContentMaxLen", "many");
        assertEquals(10, ELogConfig.getELogContentMaxLen());
    }

    @Test
    public void eagleEyePushReadsBareNames() {
        // After initEagleEye the reverse holds: the bare names apply and profiler.elog.enableELog
        // is ignored, until the bare enableELog turns ELog off.
        ELogInitializer.getInstance().initEagleEye();
        push(false, "enableELogDetail", "false", "enableELogStackTrace", "true", "enableRecordParams", "true",
                "eLogContentMaxLen", "7", "profiler.elog.enableELog", "false");
        assertTrue(ELogConfig.isEnableELog());
        assertFalse(ELogConfig.isEnableELogDetail());
        assertTrue(ELogConfig.isEnableELogStackTrace());
        assertTrue(ELogConfig.isEnableRecordParams());
        assertEquals(7, ELogConfig.getELogContentMaxLen());
        push(false, "enableELog", "false");
        assertFalse(ELogConfig.isEnableELog());
    }

    @Test
    public void processStatCountsUnderTheStatKey() {
        // The key holds IP, the two names, then service, exception class, message and first stack
        // frame; without a span or an exception those last four are null.
        ELogProcessor.processStat("pay", "charge", 7, null);
        ELogProcessor.processStat("pay", "charge", 5, null);
        assertArrayEquals(new long[]{2, 12}, stat(IP, "pay", "charge", null, null, null, null));

        // Sanitising, traced from the asserts: '|' becomes '@', ',' becomes ';', and \r and \n
        // each become a space. So "no|stock, left\r\nnow" becomes "no@stock; left  now", and the
        // names "pay|x" and "refund,y" become "pay@x" and "refund;y".
        Exception e = new IllegalStateException("no|stock, left\r\nnow");
        ELogProcessor.processStat("pay|x", "refund,y", 3, e);
        assertArrayEquals(new long[]{1, 3}, stat(IP, "pay@x", "refund;y", null,
                IllegalStateException.class.getName(), "no@stock; left  now", e.getStackTrace()[0].toString()));
    }

    @Test
    public void processDetailStoresOneRecordForEachOverload() {
        // A cap of 5 cuts each content down to "conte".
        push(false, "profiler.tprof.eLogContentMaxLen", "5");
        SpanContext ctx = new SpanContext("t1", "0.1", "Svc");
        ELogProcessor.processDetail("INFO", "content-1", "title", null, ctx);
        ELogProcessor.processDetail("INFO", "content-2", "title", "dom", "{\"a\":\"x|y\"}", null, ctx);
        ELogProcessor.processDetail("INFO", "content-3", "title", "{}", "ret", "id", "idx", "iname", 4, "dom", null, null, null);
        ELogProcessor.processDetail("INFO", "content-4", "title", "id", "idx", "iname", 4, "dom", null, null, ctx);

        // Record fields are level, IP, thread, trace id, rpc id, service, business attributes,
        // ext, title and content, joined by '|'. Without a span the three trace fields are empty.
        // The business attributes appear as name=value pairs in name order, and a '|' inside the
        // ext becomes ','.
        List<String> records = lastRecords(4);
        // Trailing digits are cut from the thread name, so main stays main and pool-1-thread-3
        // would appear as pool-1-thread-.
        String thread = Thread.currentThread().getName().replaceAll("[0-9]+$", "");
        assertEquals("INFO|" + IP + "|" + thread + "|t1|0.1|Svc|||title|conte", records.get(0));
        assertEquals("INFO|" + IP + "|" + thread + "|t1|0.1|Svc|biz_domain=dom|{\"a\":\"x,y\"}|title|conte", records.get(1));
        // The span-less form writes neither its "{}" nor its "ret" argument into the record; its
        // ext field is empty.
        assertEquals("INFO|" + IP + "|" + thread + "||||biz_domain=dom,biz_id=id,biz_index=idx,index_cost=4,index_name=iname||title|conte",
                records.get(2));
        assertEquals("INFO|" + IP + "|" + thread + "|t1|0.1|Svc|biz_domain=dom,biz_id=id,biz_index=idx,index_cost=4,index_name=iname||title|conte",
                records.get(3));
    }

    @Test
    public void processDetailWithThrowableCountsAndMarksTheSpan() {
        // With parameter recording on, an exception marks the span with exc=1 and dump set, and
        // attaches the span's own enter-params array as _DUMP_PARAMS.
        push(false, "profiler.elog.enableRecordParams", "true");
        SpanContext ctx = new SpanContext("t2", "0.2", "DumpSvc");
        Object[] params = {"a", 1};
        ctx.setEnterParams(params);
        Exception e = new IllegalArgumentException("bad", new RuntimeException("root"));
        ELogProcessor.processDetail("ERROR", "failed", "title", e, ctx);

        // The exception is counted under the span's service, with both names null.
        assertArrayEquals(new long[]{1, 1}, stat(IP, null, null, "DumpSvc",
                IllegalArgumentException.class.getName(), "bad", e.getStackTrace()[0].toString()));
        assertEquals("1", ctx.getLocalUserData("exc"));
        assertTrue(ctx.isDump());
        assertEquals(params, ctx.getAttachment("_DUMP_PARAMS"));
        // The cause's message and class also go into the detail record.
        assertTrue(lastRecords(1).get(0).contains("cause_msg=root,cause_name=java.lang.RuntimeException"));

        // With both switches off, the span is still marked exc=1 and the stat still counts, but
        // there is no dump, no attachment and no detail record.
        push(false, "profiler.elog.enableRecordParams", "false", "profiler.elog.enableELogDetail", "false");
        SpanContext plain = new SpanContext("t3", "0.3", "PlainSvc");
        int before = StoreServer.getRecords(ELogConfig.getELogDetailKey()).size();
        ELogProcessor.processDetail("ERROR", "failed", "title", e, plain);
        assertEquals("1", plain.getLocalUserData("exc"));
        assertFalse(plain.isDump());
        assertNull(plain.getAttachment("_DUMP_PARAMS"));
        assertEquals(before, StoreServer.getRecords(ELogConfig.getELogDetailKey()).size());
        assertArrayEquals(new long[]{1, 1}, stat(IP, null, null, "PlainSvc",
                IllegalArgumentException.class.getName(), "bad", e.getStackTrace()[0].toString()));
    }

    @Test
    public void disabledELogRecordsNothing() {
        // enableELog off stops everything: no stat entry, no record and no exc mark on the span.
        push(false, "profiler.elog.enableELog", "false");
        int before = StoreServer.getRecords(ELogConfig.getELogDetailKey()).size();
        SpanContext ctx = new SpanContext("t4", "0.4", "OffSvc");
        ELogProcessor.processStat("off", "off", 1, null);
        ELogProcessor.processDetail("ERROR", "x", "t", new RuntimeException(), ctx);
        assertNull(stat(IP, "off", "off", null, null, null, null));
        assertEquals(before, StoreServer.getRecords(ELogConfig.getELogDetailKey()).size());
        assertNull(ctx.getLocalUserData("exc"));
    }

    @Test
    public void stackTraceSwitchChoosesAllFramesOrTheFirst() {
        Exception e = new RuntimeException("boom");
        // With the switch off, as setUp leaves it, exc_stack holds only the first frame, followed
        // by the field separator.
        ELogProcessor.processDetail("ERROR", "x", "t", e, null);
        String first = e.getStackTrace()[0].toString();
        assertTrue(lastRecords(1).get(0).contains("exc_stack=" + first + "|"));

        // With the switch on, the first two frames appear, each followed by ';'.
        push(false, "profiler.elog.enableELogStackTrace", "true");
        ELogProcessor.processDetail("ERROR", "x", "t", e, null);
        assertTrue(lastRecords(1).get(0).contains("exc_stack=" + first + ";" + e.getStackTrace()[1] + ";"));
    }
}
