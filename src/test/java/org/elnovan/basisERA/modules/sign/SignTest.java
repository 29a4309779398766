/*
 * Checks action signs: creating one needs the create permission for its type, and right-clicking
 * runs its action unless the use permission is denied.
 */
package org.elnovan.basisERA.modules.sign;

import org.elnovan.basisERA.ServerTest;
import org.junit.jupiter.api.Test;

class SignTest extends ServerTest {

    @Test
    void actionSignNeedsCreatePermissionAndRunsItsCommandOnRightClick() {
        run("join Alice", "join Bob", "sign Bob 2 65 2 [heal]");
        await("Bob", "You may not create that sign.");
        run("perm Alice basisera.sign.create.warp true", "op Bob", "Bob /setwarp shop",
                "sign Alice 2 65 2 [WARP] | shop ");
        await("Alice", "Action sign warp created.");
        run("click Alice 2 65 2");
        await("Alice", "Teleported to warp");
        // Denying the use permission explicitly blocks Bob even though he is op.
        run("perm Bob basisera.sign.use.warp false", "click Bob 2 65 2");
        await("Bob", "You may not use that sign.");
    }
}
