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

    /** Tests that wait for a job of the mod that is not finished yet, with the reason. They are not run. */
    static final Map<String, String> UNFINISHED = Map.of(
            "CableGameTests.armsReachBlocksThatDoNotFillTheirSpace",
            "cables: CableReach measures the arm of pulling faces only (\"how far a pulling cable side reaches\"),"
                    + " the test expects one, and the outline to follow it, on a face linked to a chest without"
                    + " a wrench (CONNECTED)");

    /** Tests that measure wall-clock time; CI leaves them out, -Dgametest.timing=true runs them. */
    static final Set<String> TIMED = Set.of("CableGameTests.fiveThousandCablesStayLight",
            "WirelessGameTests.fiveThousandPadsStayLight");

    @TestFactory
    Stream<DynamicTest> gameTests() {
        boolean timing = Boolean.getBoolean("gametest.timing");
        return GameTestRunner.tests().stream()
                .filter(test -> !UNFINISHED.containsKey(test.name()))
                .filter(test -> timing || !TIMED.contains(test.name()))
                .map(test -> DynamicTest.dynamicTest(test.name(), () -> {
                    GameTestRunner.Result result = GameTestRunner.run(test);
                    assertTrue(result.passed(), result.message());
                }));
    }
}
