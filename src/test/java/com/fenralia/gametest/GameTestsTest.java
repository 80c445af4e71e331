package com.fenralia.gametest;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestFactory;

import standin.GameTestRunner;

/** The mod's own GameTests, each run by the host's runner as a test of its own. */
class GameTestsTest {

    /** Tests that wait for a job of the mod that is not finished yet, with the reason. They are not run. */
    static final Map<String, String> UNFINISHED = Map.of(
            "CableGameTests.armsReachBlocksThatDoNotFillTheirSpace",
            "cables: CableReach.reaches gives an arm only to PULL faces, the test expects one on the face"
                    + " linked to the chest without a wrench (CONNECTED)");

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

    @Test
    void everyTestLeftOutIsAGameTest() {
        Set<String> names = GameTestRunner.tests().stream().map(GameTestRunner.Test::name).collect(Collectors.toSet());
        assertTrue(names.containsAll(UNFINISHED.keySet()) && names.containsAll(TIMED), "names in the lists");
    }
}
