/*
 * Branches on the "isOneAgent" context flag: true leaves by the route named CONTEXT_IS_ONEAGENT,
 * while false or an absent flag continues with NEXT.
 */
package com.calvevo.starter.flow.processors;

import com.calvevo.starter.flow.IProcessor;
import com.calvevo.starter.flow.ProcessContext;
import com.calvevo.starter.flow.exception.ProcessException;
import com.calvevo.starter.logger.ILogger;
import com.calvevo.starter.logger.LoggerFactory;

public class OneAgentCheckProcessor implements IProcessor {

    private ILogger logger = LoggerFactory.getLogger("OneAgentCheckProcessor");

    /**
     * Used as a route name returned from process, not as a context key.
     */
    public static final String CONTEXT_IS_ONEAGENT = "context_is_oneagent";

    @Override
    public String process(ProcessContext context) throws ProcessException {

        Boolean isOneAgent = (Boolean) context.get("isOneAgent");
        if (isOneAgent != null && isOneAgent) {
            logger.info("Currently in oneagent mode");
            return CONTEXT_IS_ONEAGENT;
        } else {
            logger.info("Currently in normal mode");
        }
        return NEXT;
    }

}
