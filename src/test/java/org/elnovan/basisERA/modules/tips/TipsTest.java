/*
 * Checks timed tips with random order off: each interval sends the next configured message in list
 * order, with the prefix's markup rendered.
 */
package org.elnovan.basisERA.modules.tips;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class TipsTest extends ServerTest {

    @Test
    void tipsComeEachIntervalInOrderWithPrefix() {
        restart(config -> {
            config.set("tips.interval-seconds", 5);
            config.set("tips.random", false);
            config.set("tips.prefix", "<gold>[Tip]</gold> ");
            config.set("tips.messages", List.of("one", "two"));
        });
        run("join Alice", "wait 4");
        await("Alice", "[Tip] one");
        run("wait 4");
        await("Alice", "[Tip] two");
        // Exactly two tip lines arrived, in order, so none was repeated or skipped.
        assertEquals(List.of("[Tip] one", "[Tip] two"),
                server.sent("Alice").stream().filter(line -> line.startsWith("[Tip]")).toList());
    }
}
