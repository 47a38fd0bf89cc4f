/*
 * Opens each help page and the about screen, checks that each has content, and goes back each time
 * until the main menu shows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesAndAboutOpenAndGoBack() {
        Emu.start();
        Emu.choose("帮助>");
        assertEquals(Arrays.asList("简介>", "按键说明>", "解除锁定>", "排行榜>", "设置>", "客服信息>", "返回"), Emu.rows());
        // Each page must show more than one row, and BACK must return to 帮助.
        for (String page : new String[] {"简介", "按键说明", "解除锁定", "排行榜", "设置", "客服信息"}) {
            Emu.choose(page + ">");
            assertEquals(page, Emu.title());
            assertTrue(Emu.rows().size() > 1);
            Emu.press(Emu.BACK);
            assertEquals("帮助", Emu.title());
        }
        Emu.choose("客服信息>");
        assertTrue(String.join("", Emu.rows()).contains("客服电话"));
        // Two BACKs go from the page through 帮助 to the main menu.
        Emu.press(Emu.BACK, Emu.BACK);
        Emu.choose("关于>");
        assertTrue(String.join("", Emu.rows()).contains("示例工作室版权所有"));
        Emu.choose("返回");
        assertEquals("主菜单", Emu.title());
    }
}
