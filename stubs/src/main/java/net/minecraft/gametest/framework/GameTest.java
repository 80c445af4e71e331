// Stand-in for Minecraft's GameTest: only the members this mod calls.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a static method taking a GameTestHelper as a game test. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** The structure the test is built from (not built by the stand-in runner). */
    String template() default "";

    /** Ticks the test may take before it fails. */
    int timeoutTicks() default 100;

    /** Tests of one batch run together. */
    String batch() default "defaultBatch";
}
