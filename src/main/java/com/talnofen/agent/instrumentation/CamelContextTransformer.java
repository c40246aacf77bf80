/*
 * Plugs into a Byte Buddy agent builder as the transformer for matched CamelContext types. It
 * weaves CamelContextAdvice into their parameterless start(), so the hooks run around context
 * start.
 */
package com.talnofen.agent.instrumentation;

import com.talnofen.shaded.bytebuddy.agent.builder.AgentBuilder;
import com.talnofen.shaded.bytebuddy.asm.Advice;
import com.talnofen.shaded.bytebuddy.description.type.TypeDescription;
import com.talnofen.shaded.bytebuddy.dynamic.DynamicType;
import com.talnofen.shaded.bytebuddy.matcher.ElementMatchers;
import com.talnofen.shaded.bytebuddy.utility.JavaModule;

import java.security.ProtectionDomain;

/**
 * Applies {@link CamelContextAdvice} to the no-argument {@code start()} method of each
 * CamelContext class that the agent matches.
 */
public class CamelContextTransformer implements AgentBuilder.Transformer {

    /**
     * Byte Buddy calls this for each matched type as it loads. The advice code is inlined into the
     * method body, so no members are added and only start with no parameters is touched, never an
     * overload taking arguments.
     */
    @Override
    public DynamicType.Builder<?> transform(DynamicType.Builder<?> builder,
                                            TypeDescription typeDescription,
                                            ClassLoader classLoader,
                                            JavaModule module,
                                            ProtectionDomain protectionDomain) {
        // Only a class that declares start() itself is changed; the advice's flags make sure an
        // overriding start() and its super call install the hooks once.
        return builder.visit(Advice.to(CamelContextAdvice.class)
                .on(ElementMatchers.named("start").and(ElementMatchers.takesArguments(0))));
    }
}
