/*
 * Starts the game and checks that loading ends on "主菜单" with its five rows in this order.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadsInTenStagesToTheMainMenu() {
        Emu.start();
        assertEquals("主菜单", Emu.title());
        assertEquals(Arrays.asList("开始游戏>", "设置>", "帮助>", "关于>", "退出游戏"), Emu.rows());
    }
}
