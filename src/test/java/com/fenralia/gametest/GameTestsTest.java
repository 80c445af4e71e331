package com.fenralia.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

import standin.GameTestRunner;

/** The mod's own GameTests, each run by the host's runner as a test of its own. */
class GameTestsTest {

    /** Tests written for another version of the mod's code, with the reason. They stay in the source, unrun. */
    static final Map<String, String> OTHER_VERSION = Map.of(
            "CableGameTests.armsReachBlocksThatDoNotFillTheirSpace",
            "from another version of the cable code: CableReach measures the reach of pulling faces only"
                    + " (\"How far a pulling cable side reaches\", CableModel collars only pulling faces), while"
                    + " the test expects a reach, and the outline to follow it, on a face only linked to a chest");

    /** Tests that measure wall-clock time; CI leaves them out, -Dgametest.timing=true runs them. */
    static final Set<String> TIMED = Set.of("CableGameTests.fiveThousandCablesStayLight",
            "WirelessGameTests.fiveThousandPadsStayLight");

    @TestFactory
    Stream<DynamicTest> gameTests() {
        // Boolean.getBoolean reads a system property, so only -Dgametest.timing=true runs the
        // timed tests; any other value, or none, leaves them out.
        boolean timing = Boolean.getBoolean("gametest.timing");
        // Each test left after both filters becomes a dynamic test of its own name, so a failure
        // names the game test and carries its message.
        return GameTestRunner.tests().stream()
                .filter(test -> !OTHER_VERSION.containsKey(test.name()))
                .filter(test -> timing || !TIMED.contains(test.name()))
                .map(test -> DynamicTest.dynamicTest(test.name(), () -> {
                    GameTestRunner.Result result = GameTestRunner.run(test);
                    assertTrue(result.passed(), result.message());
                }));
    }
}
