import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;

/**
 * Serves four roles: a timer task that forwards ticks to the game view, a menu item with a ">"
 * label, a holder for the UI text constants, and one state of a Rider body (position, velocity,
 * force, angle, spin and torque). Each constructor sets up only the fields for one role.
 */
public class TickTask extends TimerTask implements Item
{
    public int y;

    public int x;

    public int angle;

    public int vx;

    public int vy;

    public int spin;
    
    public int fx;

	public int fy;
	
	public int torque;

	int taskId;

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
     * Timer role. Only instances built here have game set, so only these may be scheduled; run()
     * on any other instance dereferences a null game.
     */
    public TickTask(int taskId, Micro game) {
		this.game = game;
		this.taskId = taskId;
	}

	public void run() {
		// Runs on the timer's thread; taskId lets the view tell apart several tasks sharing one
		// handler.
		game.view.onTimer(taskId);
	}
    
    private String prefix;
    
    private ListView menu;

    private GameHost controller;

	public static final String TEXT_01 = "菜鸟";

	public static final String TEXT_02 = "熟练";

	public static final String TEXT_03 = "大师";

	public static final String TEXT_04 = "开";

	public static final String TEXT_05 = "关";

	public static final String TEXT_06 = "方案 1";

	public static final String TEXT_07 = "方案 2";

	public static final String TEXT_08 = "方案 3";

	public static final String TEXT_09 = "100";

    public static final String TEXT_10 = "175";

    public static final String TEXT_11 = "220";
    
    public static final String TEXT_12 = "325";

	public static final String TEXT_13 = "主菜单";

	public static final String TEXT_14 = "开始游戏";

	public static final String TEXT_15 = "设置";

	public static final String TEXT_16 = "关于";

	public static final String TEXT_17 = "帮助";

	public static final String TEXT_18 = "返回";

	public static final String TEXT_19 = "返回主菜单";

	public static final String TEXT_20 = "继续游戏";

	public static final String TEXT_21 = "返回到开始游戏";

	public static final String TEXT_22 = "排行榜";

	public static final String TEXT_23 = "完成!";

	public static final String TEXT_24 = "游戏菜单";

	public static final String TEXT_25 = "输入名称";
	
	public static final String TEXT_26 = "确认清除";

	public static final String TEXT_27 = "确认重置";
	
	public static final String TEXT_28 = "退出游戏";
	
	public static final String TEXT_29 = "重置";

	public static final String TEXT_30 = "级别";

	public static final String TEXT_31 = "赛道";

	public static final String TEXT_32 = "排量";

	public static final String TEXT_33 = "开始";

	public static final String TEXT_34 = "透视图";

	public static final String TEXT_35 = "阴影效果";
	
	public static final String TEXT_36 = "玩家细节";

	public static final String TEXT_37 = "摩托车细节";

	public static final String TEXT_38 = "操作";

	public static final String TEXT_39 = "前视图";
	
	public static final String TEXT_40 = "清除排行榜记录";
	
	public static final String TEXT_41 = "是";

	public static final String TEXT_42 = "否";
	
	public static final String TEXT_43 = "完全重置";

	public static final String TEXT_44 = "　　清除排行榜记录将删除所有赛道的玩家时间记录，不能撤销。";

	public static final String TEXT_45 = "你想清除排行榜记录吗？";

	public static final String TEXT_46 = "　　完全重置将重新锁定所有赛道和车型，并且恢复所有设置到默认值，不能撤销。该操作将使游戏强制退出。";

	public static final String TEXT_47 = "你想全部重置吗？";

	public static final String TEXT_48 = "简介";

	public static final String[] TEXT_ARR_49 = {
		"　　这不是车与车之间的比赛，而是车与人较量，车与地之间的竞技，只有对车性的熟练掌握，才可以摆脱地的引力，越过一道道障碍！我们强调的是极限与速度的完美结合，只有达到这一层次，你才是真正的冠军！",
		"　　<操作指南>：",
		"　　要合理使用前倾，后倾，刹车操作，这是避免失败越过障碍的要点。车在空中的翻腾也可通过这些操作来调整角度，尽量的保证双轮着陆，才可以安全的撑到终点。"	
	
	};

	public static final String TEXT_50 = "按键说明";

	public static final String[] TEXT_ARR_51 = {
		"上/键2 加速",
		"下/键8 刹车",
		"左/键4 后倾",
		"右/键6 前倾",
		"键1 加速并且向后倾",
		"键3 加速并且向前倾",
		"键7 刹车并且向后倾",
		"键9 刹车并且向前倾"
				
	};

	public static final String[] TEXT_ARR_52 = {
		"上/键1  加速",
		"下/键4  刹车",
		"右/键6  前倾",
		"左/键5  后倾"
				
	};

	public static final String[] TEXT_ARR_53 = {
		"上/键3  加速",
		"下/键6  刹车",
		"右/键5  前倾",
		"左/键4  后倾"
				
	};
	
	public static final String TEXT_54 = "左软键 确定";

	public static final String TEXT_55 = "右软键 返回/菜单";

	public static final String TEXT_56 = "解除锁定";

	public static final String TEXT_57 = "　　当通过当前难度的所有关卡后，就可以选取后面更高难度的模式，还可以选取不同性能的高级摩托车。";

	public static final String TEXT_58 = "　　游戏保存每关每种车型的前三名的成绩。当你的成绩超越之前的保留成绩的时候，系统会要求输入并保留当前玩家信息。排名会显示在指定关卡的排行榜中。通过左右键，可以查看到不同车型的得分。得分记录可以在游戏菜单选项中清除。";

	public static final String TEXT_59 = "透视图: 开/关";

	public static final String TEXT_60 = "默认: <开>。 打开或者关闭赛道的透视图效果。";

	public static final String TEXT_61 = "阴影效果: 开/关";

	public static final String TEXT_62 = "默认: <开>。 打开或者关闭阴影效果。";

	public static final String TEXT_63 = "玩家细节: 开/关";

	public static final String TEXT_64 = "默认: <开>。 <开> 使用图片描述玩家。 <关> 使用线条描述玩家。";

	public static final String TEXT_65 = "摩托车细节: 开/关";

	public static final String TEXT_66 = "默认: <开>。 <开> 使用图片描述摩托车。 <关> 使用线条描述摩托车。";

	public static final String TEXT_67 = "输入: 按键方案 1，2，3";

	public static final String TEXT_68 = "默认: <1>。 决定使用哪一种按键方式来玩游戏。 在帮助菜单中查看按键说明可以获得更详细的信息。";

	public static final String TEXT_69 = "前视图: 开/关";

	public static final String TEXT_70 = "默认: <开>。 打开或者关闭摄像机的向前偏移。";

	public static final String TEXT_71 = "你将清除排行榜记录。 你也可以选择\"完全重置\"的方式来恢复所有记录和设置的初始值。";

	public static final String TEXT_72 = "重新开始";

	public static final String TEXT_73 = "确定";

	public static final String TEXT_74 = "姓名";

	public static final String TEXT_75 = "时间";

	public static final String TEXT_76 = "完成度";

	public static final String TEXT_77 = "下一关";

	public static final String TEXT_78 = "恭喜！你现在可以选择新的车型！";

	public static final String TEXT_79 = "娱乐...";

	public static final String TEXT_80 = "新车解除锁定";

	public static final String TEXT_81 = "你现在可以选择新的车型！";

	public static final String TEXT_82 = "你顺利通过当前难度的所有关卡！";

	public static final String TEXT_83 = "第一名！";

	public static final String TEXT_84 = "第二名！";

	public static final String TEXT_85 = "第三名！";
	
	public static final String TEXT_86 = "没有得分记录";
	
	public static final String TEXT_87 = "请完成更多的赛道来解除锁定。";

	public static final String TEXT_88 = "失败";
	
	public static final String TEXT_89 = "完美";

	public static final String TEXT_90 = "完成";
	
	public static final String TEXT_91 = "菜单";

	/**
	 * Three rows of ten names each, read as [row][column].
	 */
	public static final String[][] TEXT_GRID_92 = {
		{
			"入门","短程","斜坡","裂纹","小山","深渊","悬崖","破口","原始","技能"	
		},{
			"热身", "锯齿", "下山", "上山", "超越", "障碍", "颠簸", "跳跃", "飞跃", "考验"
		},{
			"全速", "尖峰", "山顶", "峭壁", "柱子", "自由", "激烈", "完美", "练习", "测试"	
		}	
	};

	public static final String[] TEXT_ARR_93 = {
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


	public static final String TEXT_94 = "客服信息";

	/**
	 * Same as TEXT_ARR_93 without its last two entries.
	 */
	public static final String[] TEXT_ARR_95 = {
		"示例发行商代理发行",	
		"发行商网站",
		"http://www.publisher.example",
		"客服电话",
		"010-00000000",
		"客服EMAIL",
		"support@publisher.example"
	};

	public static final String TEXT_96 = "保存设置";

    /**
     * Menu role. prefix, menu and controller are set only here, so handleKey and paint need
     * this constructor.
     */
    public TickTask(String prefix, ListView menu, GameHost controller) {
        this.prefix = prefix + ">";
        this.menu = menu;
        this.controller = controller;
    }

    /**
     * The stored label always ends in ">", so "设置" is shown as "设置>"; a null prefix shows as
     * "null>".
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix + ">";
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * Only choices 1 and 2 act; any other value is ignored.
     */
    public void handleKey(int i) {
        switch (i) {
            case 1:
            case 2:
                // The controller handles the item first; the linked menu then returns to the
                // screen this link was chosen from.
                controller.selectChild(this);
                menu.setParent(((GameController) controller).getCurrentScreen());
                controller.onViewChanged(menu, false);
                break;
        }

    }

    /**
     * idx is used directly as the y coordinate, and the text is anchored at its top-left corner.
     */
    public void paint(Graphics g, int idx, int startX) {
        g.drawString(prefix, startX, idx, Graphics.TOP | Graphics.LEFT);
    }
}
