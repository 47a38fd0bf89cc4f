/*
 * Plays through the menus and checks the unlock rules. The second track is locked until the first
 * is finished, and the last track of the first level opens the 175 bike class while the next
 * level's tracks stay at 0. The unlock counters must also survive saving the settings and a fresh
 * GameController that loads parts 1 to 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest {
    private static void pickTrack(int key) {
        // Scrolls to the "赛道:" row before pressing, so LEFT and RIGHT change the track choice and
        // not some other option.
        Emu.m.controller.currentScreen.scrollToIndex(Emu.rows().indexOf("赛道:"));
        Emu.press(key);
    }

    @Test
    public void finishingTracksUnlocksAndTheUnlocksAreKept() {
        Micro m = Emu.start();
        Emu.choose("开始游戏>");
        pickTrack(Emu.RIGHT);
        Emu.choose("开始");
        // While only the first track is open, starting the second shows the "提示" screen with the
        // unlock text instead of a race.
        assertEquals("提示", Emu.title());
        assertTrue(String.join("", Emu.rows()).contains("请完成更多的赛道来解除锁定。"));
        Emu.press(Emu.BACK);
        pickTrack(Emu.LEFT);
        Emu.choose("开始");
        Emu.rideToResult();
        Emu.choose("确定");
        Emu.choose("返回到开始游戏");
        pickTrack(Emu.RIGHT);
        Emu.choose("开始");
        // A race that starts with message "短程" shows that finishing the first track opened the
        // second.
        Emu.waitFor(() -> m.view.gameActive && "短程".equals(Emu.message()), 5000);
        Emu.press(Emu.BACK);
        Emu.waitFor(() -> "游戏菜单".equals(Emu.title()), 3000);
        Emu.choose("返回到开始游戏");

        // The last track of 菜鸟, 斜坡, once it is open.
        m.controller.trackLimits[0] = 2;
        // trackLimits[0] was set to 2 by hand, which opens the last track without riding the
        // middle one.
        Emu.press(Emu.BACK);
        Emu.choose("开始游戏>");
        pickTrack(Emu.RIGHT);
        Emu.choose("开始");
        Emu.waitFor(() -> m.view.gameActive && "斜坡".equals(Emu.message()), 5000);
        Emu.rideToResult();
        Emu.choose("确定");
        // The result text must name the 175 class, and trackLimits[1] must still be 0.
        assertTrue(Emu.rows().toString(), String.join("", Emu.rows()).contains("车型！: 175"));
        assertEquals(0, m.controller.trackLimits[1]);

        Emu.choose("返回到开始游戏");
        Emu.choose("返回主菜单");
        Emu.choose("设置>");
        Emu.choose("保存设置");
        // Saving the settings writes the progress as well, so a new controller that reads parts 1
        // to 3 must restore all four values.
        GameController restarted = new GameController(m);
        for (int part = 1; part <= 3; part++) {
            restarted.loadPart(part);
        }
        assertEquals(1, restarted.classLimit);
        assertEquals(1, restarted.levelLimit);
        assertEquals(2, restarted.trackLimits[0]);
        assertEquals(0, restarted.trackLimits[1]);
    }
}
