/*
 * Orders setup steps by their declaration position.
 */
package org.evriren.ai.common.data.solution;

import java.util.Arrays;
import java.util.List;

public enum SolutionStep {
    INITIAL_CONFIGURATION,
    DASHBOARDS_CONFIGURATION;

    public List<SolutionStep> getNextSteps() {
        // From INITIAL_CONFIGURATION this gives [DASHBOARDS_CONFIGURATION]; the last step gives an
        // empty, unmodifiable list.
        return Arrays.stream(SolutionStep.values())
                .filter(s -> s.ordinal() > this.ordinal())
                .toList();
    }
}
