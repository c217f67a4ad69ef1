package com.alibaba.apm.elog;

import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.stat.StatServer;
import com.alibaba.apm.common.store.StoreServer;
import com.alibaba.apm.common.utils.CommonUtil;
import com.alibaba.apm.common.utils.EagleEyeCoreUtil;
import com.alibaba.apm.common.utils.EagleEyeEncoder;
import com.alibaba.apm.elog.config.ELogConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * the ELog processor
 */
public class ELogProcessor {

    private static final int MAX_SHORT_LENGTH = 256;
    private static final int MAX_LONG_LENGTH = 4096;
    private static final String STACK_TRACE_DELIMITER = ";";
    /**
     * This separates fields in the encoded detail record, so '|' is replaced in user text that
     * goes into that record.
     */
    private static final String ENTRY_DELIMITER = "|";

    /**
     * process ELog stat
     *
     * @param bizDomain the biz domain name
     * @param bizName   the biz operation name
     * @param sum       the biz latency or cost
     * @param t         throwable
     */
    public static void processStat(String bizDomain, String bizName, long sum, Throwable t) {
        if (!ELogConfig.isEnableELog()) {
            return;
        }

        String excName = null;
        String excMsg = null;
        String excStack = null;
        if (t != null) {
            excName = t.getClass().getName();
            excMsg = format(t.getMessage());
            excStack = buildFirstStackTrace(t);
        }

        // The public stat path records only the first stack frame, whatever the stack-trace switch
        // says.
        processStat(bizDomain, bizName, null, sum, excName, excMsg, excStack);
    }

    /**
     * process ELog stat
     *
     * @param bizDomain the biz domain name
     * @param bizName   the biz operation name
     * @param service   the trace service name
     * @param sum       the biz latency or cost
     * @param excName   exception name
     * @param excMsg    exception message
     * @param excStack  exception stack
     */
    private static void processStat(String bizDomain, String bizName, String service, long sum,
                                    String excName, String excMsg, String excStack) {

        // This is checked again because processDetail calls this overload directly.
        if (!ELogConfig.isEnableELog()) {
            return;
        }

        // stat keys
        String ip = EagleEyeCoreUtil.getLocalAddress();
        // Key order is ip, domain, name, service, exception name, message, stack. The public entry
        // always passes a null service. The exception path from processDetail passes a null domain
        // and name.
        String[] keys = new String[]{ip, format(bizDomain), format(bizName), service, excName, excMsg, excStack};

        // record stat
        StatServer.countAndSum(ELogConfig.getELogStatKey(), keys, 1L, sum);
    }

    /**
     * process ELog detail
     *
     * @param level     log level
     * @param content   log content
     * @param title     log title
     * @param throwable ex
     * @param ctx       span context
     */
    public static void processDetail(String level, String content, String title,
                                     Throwable throwable, SpanContext ctx) {
        processDetail(level, content, title, null, null, null, null, null, null, throwable, ctx);
    }

    /**
     * process ELog detail
     *
     * @param level     log level
     * @param content   log content
     * @param title     log title
     * @param bizDomain biz domain
     * @param kvJson    attachment with KV json text
     * @param throwable ex
     * @param ctx       span context
     */
    public static void processDetail(String level, String content, String title,
                                     String bizDomain, String kvJson, Throwable throwable, SpanContext ctx) {
        processDetail(level, content, title, null, null, null, null, bizDomain, kvJson, throwable, ctx);
    }

    /**
     * process ELog detail
     *
     * @param level     log level
     * @param content   log content
     * @param title     log title
     * @param params    params map json
     * @param rtnObj    return object json
     * @param bizId     biz id
     * @param bizIndex  biz index
     * @param indexName biz index name
     * @param indexCost biz index cost
     * @param bizDomain biz domain
     * @param kvJson    attachment with KV json text
     * @param throwable ex
     * @param ctx       span context
     */
    public static void processDetail(String level, String content, String title,
                                     String params, String rtnObj, String bizId, String bizIndex,
                                     String indexName, Integer indexCost, String bizDomain, String kvJson,
                                     Throwable throwable, SpanContext ctx) {

        processDetail(level, content, title,
                bizId, bizIndex, indexName, indexCost,
                bizDomain, kvJson, throwable, ctx);
    }

    /**
     * process ELog detail
     *
     * @param level     log level
     * @param content   log content
     * @param title     log title
     * @param bizId     biz id
     * @param bizIndex  biz index
     * @param indexName biz index name
     * @param indexCost biz index cost
     * @param bizDomain biz domain
     * @param kvJson    attachment with KV json text
     * @param throwable ex
     * @param ctx       span context
     */
    public static void processDetail(String level, String content, String title,
                                     String bizId, String bizIndex, String indexName, Integer indexCost,
                                     String bizDomain, String kvJson, Throwable throwable, SpanContext ctx) {

        if (!ELogConfig.isEnableELog()) {
            return;
        }

        String ip = EagleEyeCoreUtil.getLocalAddress();
        String threadName = CommonUtil.convert2ThreadNameGroup(Thread.currentThread().getName());
        // These default to "" rather than null when no span context is given, while the exception
        // fields below stay null.
        String traceId = "";
        String rpcId = "";
        String service = "";
        String excName = null;
        String excMsg = null;
        String excStack = null;
        String causeName = null;
        String causeMsg = null;
        String causeStack = null;

        if (ctx != null) {
            traceId = ctx.getTraceId();
            rpcId = ctx.getRpcId();
            service = ctx.getService();
        }

        if (throwable != null) {
            excName = throwable.getClass().getName();
            excMsg = format(throwable.getMessage());
            excStack = buildStackTrace(throwable);

            // Only the direct cause is captured; deeper causes are not walked.
            Throwable cause = throwable.getCause();
            if (cause != null) {
                causeName = cause.getClass().getName();
                causeMsg = format(cause.getMessage());
                causeStack = buildStackTrace(cause);
            }
        }

        // process ELog stat if exception
        if (throwable != null) {
            // Every exception is counted in the stat log with count 1 and sum 1, even when detail
            // output is off. service is "" when ctx is null.
            processStat(null, null, service, 1L, excName, excMsg, excStack);
        }

        // process ELog detail if necessary
        if (ELogConfig.isEnableELogDetail()) {
            // The title is cut to 256 chars and its '|' becomes '@', as in format. The content is
            // cut to the configured maximum.
            title = title != null ? truncate(title, MAX_SHORT_LENGTH).replace('|', '@') : null;
            content = truncate(content, ELogConfig.getELogContentMaxLen());
            // '|' is the entry delimiter, so it is turned into ','. A null kvJson becomes "".
            kvJson = kvJson != null ? kvJson.replace('|', ',') : "";

            // attachment map
            Map<String, Object> attachment = new HashMap<String, Object>(16);
            attachment.put("biz_domain", bizDomain);
            attachment.put("biz_id", bizId);
            attachment.put("biz_index", bizIndex);
            attachment.put("index_name", indexName);
            attachment.put("index_cost", indexCost);
            attachment.put("exc_name", excName);
            attachment.put("exc_msg", excMsg);
            attachment.put("exc_stack", excStack);
            attachment.put("cause_name", causeName);
            attachment.put("cause_msg", causeMsg);
            attachment.put("cause_stack", causeStack);

            String result = EagleEyeEncoder.encodeELogStr(ENTRY_DELIMITER, level, ip,
                    threadName, traceId, rpcId, service, attachment, kvJson, title, content);
            StoreServer.store(ELogConfig.getELogDetailKey(), result);
        }

        // record exception
        if (ctx != null && throwable != null) {
            // This mark is written whenever both ctx and throwable exist, whether or not detail
            // output is enabled.
            ctx.putLocalUserData("exc", "1");

            // record params if necessary
            if (ELogConfig.isEnableRecordParams()) {
                // Dumping entry params is only triggered by an exception and only when
                // enableRecordParams is on.
                ctx.setDump(true);
                ctx.putAttachment("_DUMP_PARAMS", ctx.getEnterParams());
            }
        }
    }

    /**
     * build stack trace
     *
     * @param t throwable
     * @return the stack trace text
     */
    private static String buildStackTrace(Throwable t) {
        // When stack tracing is on, all frames are joined; otherwise only the top frame is kept.
        return ELogConfig.isEnableELogStackTrace() ?
                buildAllStackTrace(t) : buildFirstStackTrace(t);
    }

    /**
     * build only ONE stack trace
     *
     * @param t throwable
     * @return the stack trace text
     */
    private static String buildFirstStackTrace(Throwable t) {
        if (t != null) {
            StackTraceElement[] elements = t.getStackTrace();
            // A throwable with no frames, or a null throwable, yields "".
            if (elements != null && elements.length > 0) {
                return elements[0].toString();
            }
        }

        return "";
    }

    /**
     * build all stack trace
     *
     * @param t throwable
     * @return the stack trace text
     */
    private static String buildAllStackTrace(Throwable t) {
        if (t != null) {
            StackTraceElement[] elements = t.getStackTrace();
            if (elements != null) {
                StringBuilder sb = new StringBuilder(MAX_LONG_LENGTH);
                for (StackTraceElement e : elements) {
                    sb.append(e).append(STACK_TRACE_DELIMITER);
                    // The cap is checked after appending, so the text can go past 4096 by one
                    // frame. For example, 4090 chars plus a 40-char frame and ';' gives 4131 chars
                    // before the loop stops.
                    if (sb.length() > MAX_LONG_LENGTH) {
                        break;
                    }
                }

                // Every frame ends with ';', so this drops the trailing delimiter. An empty frame
                // array returns "".
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                return sb.toString();
            }
        }

        return "";
    }

    /**
     * trim the text to desired length
     *
     * @param str    the original text
     * @param maxLen the max length
     * @return the trimmed text
     */
    private static String truncate(String str, int maxLen) {
        // Null passes through unchanged. maxLen 0 turns any non-empty text into "".
        return (str != null && str.length() > maxLen) ? str.substring(0, maxLen) : str;
    }

    /**
     * format the short text
     *
     * @param str the original text
     * @return the formatted text
     */
    private static String format(String str) {
        return format(str, MAX_SHORT_LENGTH);
    }

    /**
     * format text, includes replace special char and trimming
     *
     * @param str    the original text
     * @param maxLen the max length of desired text
     * @return the formatted text
     */
    private static String format(String str, int maxLen) {
        if (str == null) {
            return null;
        }

        // Text is cut before replacing characters. Each replacement swaps one char for one, so the
        // result never exceeds maxLen.
        String tmpStr = str.length() > maxLen ? str.substring(0, maxLen) : str;
        // '|' becomes '@' so it cannot split fields, ',' becomes ';', and line breaks become
        // spaces so the text holds no newlines.
        return tmpStr.replace('|', '@').replace(',', ';').replace('\n', ' ').replace('\r', ' ');
    }
}
