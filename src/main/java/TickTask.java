/*
 * Bundles a java.util.TimerTask, a menu link item and the game's UI strings into one class, while
 * the public int fields hold a body state that resetState clears. In the timer role, a Timer
 * thread calls run, which passes this task's taskId to the view's onTimer. In the menu role, paint
 * draws the label, and handleKey, on key code 1 or 2, hands the item to the controller and then
 * shows the linked menu with the current screen as its parent. The string constants are static and
 * need no instance. The fields of a role stay at their Java defaults unless that role's
 * constructor sets them.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Serves four roles: a timer task that forwards ticks to the game view, a menu item with a ">"
 * label, a holder for the UI text constants, and one state of a Rider body (position, velocity,
 * force, angle, spin and torque). Each constructor sets up only the fields for one role.
 */
public class TickTask extends TimerTask implements Item
{
    /**
     * The nine body fields have no accessors here, and resetState is the only method in this class
     * that writes them.
     */
    public int y;

    public int x;

    public int angle;

    public int vx;

    public int vy;

    public int spin;
    
    public int fx;

	public int fy;
	
	public int torque;

	/**
	 * Passed unchanged to onTimer on every run; only the timer constructor sets it, so it is 0 in
	 * the other roles.
	 */
	int taskId;

	/**
	 * Host whose view receives the ticks; it is null unless the timer constructor was used.
	 */
	Micro game;
    
    /**
     * Zeroes every body field so an instance can be reused for a new run.
     */
    public void resetState() {
        angle = 0;
        y = 0;
        x = 0;
        spin = 0;
        vy = 0;
        vx = 0;
        torque = 0;
        fy = 0;
        fx = 0;
    }

    
    public TickTask() {
    	resetState();
    }
    
    /**
     * Timer role: the body fields keep Java's default of 0, and label, menu and controller stay
     * null.
     */
    public TickTask(int taskId, Micro game) {
		this.game = game;
		this.taskId = taskId;
	}

	/**
	 * Called on the Timer's background thread, not the UI thread, once for each scheduled firing.
	 * game.view is read at call time, so a view replaced on game is picked up on the next tick.
	 */
	public void run() {
		game.view.onTimer(taskId);
	}
    
    /**
     * Display text, always stored with ">" appended by the menu constructor or setLabel.
     */
    private String label;
    
    private ListView menu;

    private GameHost controller;

	public static final String LEVEL_ROOKIE = "菜鸟";

	public static final String LEVEL_SKILLED = "熟练";

	public static final String LEVEL_MASTER = "大师";

	public static final String ON = "开";

	public static final String OFF = "关";

	public static final String SCHEME_1 = "方案 1";

	public static final String SCHEME_2 = "方案 2";

	public static final String SCHEME_3 = "方案 3";

	/**
	 * Bike class labels are kept as strings, like the other display text.
	 */
	public static final String CLASS_100 = "100";

    public static final String CLASS_175 = "175";

    public static final String CLASS_220 = "220";
    
    public static final String CLASS_325 = "325";

	/**
	 * The menu titles and labels below are plain constants; none of them is used by this class's
	 * own methods.
	 */
	public static final String MAIN_MENU = "主菜单";

	public static final String START_GAME = "开始游戏";

	public static final String SETTINGS = "设置";

	public static final String ABOUT = "关于";

	public static final String HELP = "帮助";

	public static final String BACK = "返回";

	public static final String BACK_TO_MAIN_MENU = "返回主菜单";

	public static final String CONTINUE_GAME = "继续游戏";

	public static final String BACK_TO_START_GAME = "返回到开始游戏";

	public static final String RANKINGS = "排行榜";

	public static final String RESULT_TITLE = "完成!";

	public static final String GAME_MENU = "游戏菜单";

	public static final String ENTER_NAME = "输入名称";
	
	public static final String CONFIRM_CLEAR = "确认清除";

	public static final String CONFIRM_RESET = "确认重置";
	
	public static final String EXIT_GAME = "退出游戏";
	
	public static final String RESET = "重置";

	public static final String LEVEL = "级别";

	public static final String TRACK = "赛道";

	public static final String BIKE_CLASS = "排量";

	public static final String START = "开始";

	public static final String PERSPECTIVE = "透视图";

	public static final String SHADOWS = "阴影效果";
	
	public static final String RIDER_DETAIL = "玩家细节";

	public static final String BIKE_DETAIL = "摩托车细节";

	public static final String CONTROLS = "操作";

	public static final String FRONT_VIEW = "前视图";
	
	public static final String CLEAR_RANKINGS = "清除排行榜记录";
	
	public static final String YES = "是";

	public static final String NO = "否";
	
	public static final String FULL_RESET = "完全重置";

	public static final String CLEAR_RANKINGS_TEXT = "　　清除排行榜记录将删除所有赛道的玩家时间记录，不能撤销。";

	public static final String CLEAR_RANKINGS_QUESTION = "你想清除排行榜记录吗？";

	public static final String FULL_RESET_TEXT = "　　完全重置将重新锁定所有赛道和车型，并且恢复所有设置到默认值，不能撤销。该操作将使游戏强制退出。";

	public static final String FULL_RESET_QUESTION = "你想全部重置吗？";

	public static final String INTRO = "简介";

	/**
	 * Each long help paragraph starts with two full-width spaces as a first-line indent, as
	 * several other long texts here do.
	 */
	public static final String[] INTRO_TEXT = {
		"　　这不是车与车之间的比赛，而是车与人较量，车与地之间的竞技，只有对车性的熟练掌握，才可以摆脱地的引力，越过一道道障碍！我们强调的是极限与速度的完美结合，只有达到这一层次，你才是真正的冠军！",
		"　　<操作指南>：",
		"　　要合理使用前倾，后倾，刹车操作，这是避免失败越过障碍的要点。车在空中的翻腾也可通过这些操作来调整角度，尽量的保证双轮着陆，才可以安全的撑到终点。"	
	
	};

	public static final String KEYS = "按键说明";

	/**
	 * Scheme 1 lists eight key lines, including keys that combine throttle or brake with a lean.
	 * Schemes 2 and 3 list four lines each.
	 */
	public static final String[] SCHEME_1_KEYS = {
		"上/键2 加速",
		"下/键8 刹车",
		"左/键4 后倾",
		"右/键6 前倾",
		"键1 加速并且向后倾",
		"键3 加速并且向前倾",
		"键7 刹车并且向后倾",
		"键9 刹车并且向前倾"
				
	};

	public static final String[] SCHEME_2_KEYS = {
		"上/键1  加速",
		"下/键4  刹车",
		"右/键6  前倾",
		"左/键5  后倾"
				
	};

	public static final String[] SCHEME_3_KEYS = {
		"上/键3  加速",
		"下/键6  刹车",
		"右/键5  前倾",
		"左/键4  后倾"
				
	};
	
	public static final String LEFT_SOFT_KEY = "左软键 确定";

	public static final String RIGHT_SOFT_KEY = "右软键 返回/菜单";

	public static final String UNLOCKING = "解除锁定";

	public static final String UNLOCKING_TEXT = "　　当通过当前难度的所有关卡后，就可以选取后面更高难度的模式，还可以选取不同性能的高级摩托车。";

	public static final String RANKINGS_TEXT = "　　游戏保存每关每种车型的前三名的成绩。当你的成绩超越之前的保留成绩的时候，系统会要求输入并保留当前玩家信息。排名会显示在指定关卡的排行榜中。通过左右键，可以查看到不同车型的得分。得分记录可以在游戏菜单选项中清除。";

	public static final String PERSPECTIVE_HELP = "透视图: 开/关";

	public static final String PERSPECTIVE_HELP_TEXT = "默认: <开>。 打开或者关闭赛道的透视图效果。";

	public static final String SHADOWS_HELP = "阴影效果: 开/关";

	public static final String SHADOWS_HELP_TEXT = "默认: <开>。 打开或者关闭阴影效果。";

	public static final String RIDER_DETAIL_HELP = "玩家细节: 开/关";

	public static final String RIDER_DETAIL_HELP_TEXT = "默认: <开>。 <开> 使用图片描述玩家。 <关> 使用线条描述玩家。";

	public static final String BIKE_DETAIL_HELP = "摩托车细节: 开/关";

	public static final String BIKE_DETAIL_HELP_TEXT = "默认: <开>。 <开> 使用图片描述摩托车。 <关> 使用线条描述摩托车。";

	public static final String CONTROLS_HELP = "输入: 按键方案 1，2，3";

	public static final String CONTROLS_HELP_TEXT = "默认: <1>。 决定使用哪一种按键方式来玩游戏。 在帮助菜单中查看按键说明可以获得更详细的信息。";

	public static final String FRONT_VIEW_HELP = "前视图: 开/关";

	public static final String FRONT_VIEW_HELP_TEXT = "默认: <开>。 打开或者关闭摄像机的向前偏移。";

	public static final String CLEAR_RANKINGS_HELP_TEXT = "你将清除排行榜记录。 你也可以选择\"完全重置\"的方式来恢复所有记录和设置的初始值。";

	public static final String RESTART = "重新开始";

	public static final String OK = "确定";

	public static final String NAME = "姓名";

	public static final String TIME = "时间";

	public static final String COMPLETION = "完成度";

	public static final String NEXT_TRACK = "下一关";

	public static final String NEW_CLASS_CONGRATULATIONS = "恭喜！你现在可以选择新的车型！";

	public static final String JUST_FOR_FUN = "娱乐...";

	public static final String NEW_BIKE_UNLOCKED = "新车解除锁定";

	public static final String NEW_CLASS_AVAILABLE = "你现在可以选择新的车型！";

	public static final String LEVEL_COMPLETED = "你顺利通过当前难度的所有关卡！";

	public static final String FIRST_PLACE = "第一名！";

	public static final String SECOND_PLACE = "第二名！";

	public static final String THIRD_PLACE = "第三名！";
	
	public static final String NO_TIMES = "没有得分记录";
	
	public static final String LOCKED_HINT = "请完成更多的赛道来解除锁定。";

	public static final String CRASHED = "失败";
	
	public static final String PERFECT = "完美";

	public static final String FINISHED = "完成";
	
	public static final String MENU = "菜单";

	/**
	 * Three rows of ten track names, looked up as TRACK_NAMES[row][track]; a row outside 0..2 or a
	 * track outside 0..9 throws ArrayIndexOutOfBoundsException.
	 */
	public static final String[][] TRACK_NAMES = {
		{
			"入门","短程","斜坡","裂纹","小山","深渊","悬崖","破口","原始","技能"	
		},{
			"热身", "锯齿", "下山", "上山", "超越", "障碍", "颠簸", "跳跃", "飞跃", "考验"
		},{
			"全速", "尖峰", "山顶", "峭壁", "柱子", "自由", "激烈", "完美", "练习", "测试"	
		}	
	};

	public static final String[] ABOUT_TEXT = {
		"示例发行商代理发行",	
		"发行商网站",
		"http://www.publisher.example",
		"客服电话",
		"010-00000000",
		"客服EMAIL",
		"support@publisher.example",
		"示例工作室版权所有",
		"www.studio.example"
	};


	public static final String SUPPORT = "客服信息";

	/**
	 * Same as ABOUT_TEXT without its last two entries.
	 */
	public static final String[] SUPPORT_TEXT = {
		"示例发行商代理发行",	
		"发行商网站",
		"http://www.publisher.example",
		"客服电话",
		"010-00000000",
		"客服EMAIL",
		"support@publisher.example"
	};

	public static final String SAVE_SETTINGS = "保存设置";

    /**
     * Menu role. label, menu and controller are set only here, so handleKey and paint need
     * this constructor.
     */
    public TickTask(String label, ListView menu, GameHost controller) {
        this.label = label + ">";
        this.menu = menu;
        this.controller = controller;
    }

    /**
     * The stored label always ends in ">", so "设置" is shown as "设置>"; a null label shows as
     * "null>".
     */
    public void setLabel(String label) {
        this.label = label + ">";
    }

    /**
     * Returns true for every instance, whichever constructor built it.
     */
    public boolean isSelectable() {
        return true;
    }

    public void handleKey(int i) {
        // Only key codes 1 and 2 act; any other code falls through the switch with no effect.
        switch (i) {
            case 1:
            case 2:
                // The controller handles the item first; the linked menu then returns to the
                // screen this link was chosen from.
                controller.selectChild(this);
                // The cast needs controller to be a GameController. The screen read here is
                // whatever is current after selectChild has run, and it becomes the menu's parent
                // before onViewChanged shows the menu.
                menu.setParent(((GameController) controller).getCurrentScreen());
                // The false flag is passed straight to onViewChanged; its meaning is set by
                // GameHost, not here.
                controller.onViewChanged(menu, false);
                break;
        }

    }

    /**
     * The text is anchored at its top-left corner.
     */
    public void paint(Graphics g, int y, int x) {
        // The parameter order is y before x, while drawString takes x then y, so paint(g, 20, 5)
        // draws the label at x = 5, y = 20.
        g.drawString(label, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
