/**
 * Marks this package's elements as non-null unless annotated otherwise.
 */
@NeverNull.ByDefault
package com.talnofen.shaded.bytebuddy.agent.builder;

import com.talnofen.shaded.bytebuddy.utility.nullability.NeverNull;
