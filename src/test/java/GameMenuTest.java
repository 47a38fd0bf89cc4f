/*
 * Pauses a race with BACK and checks the game menu's rows and links. Saving unchanged settings
 * must leave the rider where it was, and pausing and starting the app must reopen the game menu.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class GameMenuTest {
    private static void openedFromTheGameMenu(String link, String screen) {
        Emu.choose(link);
        assertEquals(screen, Emu.title());
        Emu.press(Emu.BACK);
        assertEquals("游戏菜单", Emu.title());
    }

    @Test
    public void rightSoftKeyAndPauseOpenTheGameMenu() {
        Micro m = Emu.start();
        Emu.startRace();
        // BACK (-7) pauses during a race.
        Emu.press(Emu.BACK);
        Emu.waitFor(() -> Micro.paused && "游戏菜单".equals(Emu.title()), 3000);
        assertEquals(Arrays.asList("继续游戏", "重新开始: 入门", "设置>", "帮助>", "返回到开始游戏"), Emu.rows());
        openedFromTheGameMenu("设置>", "设置");
        openedFromTheGameMenu("帮助>", "帮助");
        int y = m.rider.bodies[0].states[5].y;
        Emu.choose("设置>");
        Emu.choose("保存设置");
        assertEquals("游戏菜单", Emu.title());
        // A save that keeps 透视图 as it was must not move the rider.
        assertEquals("保存设置 with 透视图 unchanged leaves the rider", y, m.rider.bodies[0].states[5].y);
        Emu.choose("继续游戏");
        Emu.waitFor(() -> m.view.gameActive && !Micro.paused, 3000);
        // An app pause and start must end at the game menu with gameActive false.
        m.pauseApp();
        m.startApp();
        Emu.waitFor(() -> !m.view.gameActive && "游戏菜单".equals(Emu.title()), 3000);
        Emu.choose("返回到开始游戏");
        assertEquals("开始游戏", Emu.title());
    }
}
