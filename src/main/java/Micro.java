/*
 * Runs the game as a MIDlet: startApp starts one worker thread, and run() first loads the game in
 * ten stages behind a timed splash, then loops until running is cleared. Each loop pass advances
 * the rider simulation two fixed steps, reacts to the step result (failure countdown, retry,
 * finish, clock reset), paces frames to FRAME_DELAY and repaints the view. The static flags
 * running, paused and inBackground are written by platform callbacks and read by the worker
 * thread. When the loop ends, the thread calls destroyApp itself, so the platform and the thread
 * can both end the app.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Micro extends MIDlet implements Runnable {
   public Canvas2 view; // 主要的畫面
   public LevelLoader board; // 場景的資料
   public Rider rider;  // 運算遊戲狀態的物件
   public GameController controller; // 控制遊戲過程的物件

   /**
    * Created and started once, in the first startApp; later startApp calls only reset the flags.
    */
   private Thread thread = null;

   /**
    * Set by the first destroyApp call, which makes every later call return at once.
    */
   public boolean destroyed = false; 

   public final int initialLives = 2; 

   /**
    * startTime is taken on the first step after each restart; raceMillis grows by a fixed 20 per
    * simulated step, not by wall time; deadline is nonzero only while a failure countdown is
    * running.
    */
   public long startTime = 0;  //有關的時間計算
   public long raceMillis = 0;
   public long deadline = 0;

   public static boolean initialized = false;

   /**
    * Cleared only by step result 4; any other step result sets it again, so race time resumes on
    * the next step.
    */
   public boolean clockRunning = false;

   /**
    * Clearing running makes the game loop leave at its next check and then end the app.
    */
   public static boolean running = false; 
   public static boolean inBackground = true;
   /**
    * Minimum milliseconds between frames; a frame that finishes sooner waits for the rest.
    */
   public static final int FRAME_DELAY = 30;

   // 暂停中
   public static boolean paused = false;

//初始用參數
   public static int stage = 0;
   /**
    * runStartupStep does real loading only while stage is at most this value.
    */
   public static final int LAST_STAGE = 10;

   /**
    * Pausing lets the controller's pause handling run in the game loop, which calls handleState(1)
    * while paused is set.
    */
   public void pauseGame() {
      view.enterPause();
      paused = true;
      controller.showSoftKeys();
   }

   public void resumeGame() {
      controller.hideSoftKeys();
      paused = false;
      view.leavePause();
   }

   // 執行一步載入
   private long runStartupStep() {
      // stage is advanced before the repaint, so the splash draws the stage being loaded. The
      // rider needs board, the controller needs this MIDlet, and stage 10 hands both objects to
      // the view, so the order matters.
      stage++;
      view.repaint();
      long start = System.currentTimeMillis();
      switch (stage) {
      case 1: board = new LevelLoader(); break;
      case 2: rider = new Rider(board); 
              view.setRider(rider); break;
      case 3: controller = new GameController(this); 
              controller.loadPart(1); break;
      case 4: controller.loadPart(2); break;
      case 5: controller.loadPart(3); break;
      case 6: controller.loadPart(4); break;
      case 7: controller.loadPart(5); break;
      case 8: controller.loadPart(6); break;
      case 9: controller.loadPart(7); break;
      case 10: view.setController(controller);
               view.setOffset(-50, 150);
               setSpeed(1); break;
      // Once all stages are done, stage is undone and the call only sleeps 100 ms. This keeps the
      // splash loop in initialize from spinning.
      default: stage--;
               try { Thread.sleep(100); } catch (InterruptedException ie) {}
      }
      return System.currentTimeMillis() - start;
   }

   public void initialize() throws IOException {
      // 初始動畫開始
      view = new Canvas2(this);
      Display.getDisplay(this).setCurrent(view);
      Thread.yield();
      // 每個畫面至少顯示1.5秒, 其間繼續載入
      for (int i = 5; i > 1; i--) {
         long timer = System.currentTimeMillis() + 1500;
         view.setSplashStep(i);
         while (System.currentTimeMillis() < timer) { runStartupStep(); }
      }

      view.setSplashStep(1);

      // Splash step 1 stays up only until any stages still left have loaded.
      while (stage < LAST_STAGE) {
         runStartupStep();
      }
      view.setSplashStep(0);

      initialized = true;
   }
 // 重置關卡狀態, showTime 時顯示關卡名稱
   public void restart(boolean showTime) {
      // Resets the pose and clears all three timers, so the next step starts a new startTime and
      // no failure countdown is pending.
      rider.resetPose(true);
      startTime = 0;
      raceMillis = 0;
      deadline = 0;
      if (showTime) {
         view.showMessage(board.getTrackName(controller.getLevelIndex(), controller.getTrackIndex()), 3000);
      }
      view.resetView();
   }
 // destroy game
   protected synchronized void destroyApp(boolean unconditional) {
      // The game thread calls this again when its loop ends after the platform's call.
      if (destroyed) {
         return;
      }
      running = false;
      // Blocks until no other thread holds the view's monitor, and only then marks the app
      // destroyed and shuts the controller down.
      synchronized (view) { }
      destroyed = true;
      controller.shutdown();
      notifyDestroyed();
   }

   protected void startApp() {
      running = true;
      inBackground = false;
      // After a pauseApp this only resets the flags, because the worker thread still exists.
      if (thread == null) {
         thread = new Thread(this);
         thread.start();
      }
   }
 // 進入背景時暫停遊戲
   protected void pauseApp() {
      inBackground = true;
      // While loading, before the controller exists, the main menu pauses once loading ends.
      if (!paused && controller != null) {
         pauseGame();
      }
      System.gc();
   }
 // 主迴圈
   public void run() {
      if (!initialized) { // 第一次執行時先載入
         try {
            // A load failure ends the worker thread with an unchecked exception, before the game
            // loop starts.
            initialize();
         } catch (IOException ie) { throw new RuntimeException(); }
      }

      long realFrameTime = 0;  // 上一幀的時間
      // The view and timers are reset before the first handleState(0). A transition it reports
      // restarts again and shows the track name.
      restart(false);
      controller.handleState(0);
      if (controller.consumeTransition()) {
         restart(true);
      }

gameloop:
      while (running) {
         // When the controller's detail setting differs from the rider's, the view resolves it,
         // and the result goes to both. They then match, and the check stays idle until the
         // controller changes again.
         if (rider.getDetailFlags() != controller.getDetailFlags()) {
            int flags = view.resolveDetailFlags(controller.getDetailFlags());
            rider.setDetailFlags(flags);
            controller.setDetailFlags(flags);
         }
         // Any exception inside one pass is swallowed, and the loop goes on with the next pass.
         try {
            if (paused) {
               controller.handleState(1);
               if (controller.consumeTransition()) {
                  restart(true);
               }
            }
            // Two simulation steps per frame, so race time goes up by 40 per frame while the clock
            // runs.
            for (int i = 2; i > 0; i--) {
               if (clockRunning) {
                  raceMillis += 20;
               }
               if (startTime == 0) {
                  startTime = System.currentTimeMillis();
               }
               int result = rider.step();
               // Result 3 starts a single 3 s countdown. deadline stays set, so repeated 3s do not
               // extend it.
               if (result == 3 && deadline == 0) {
                  deadline = System.currentTimeMillis() + 3000;
                  // 顯示失敗
                  view.showMessage("失败", 3000);
                  view.repaint();
                  view.serviceRepaints();
               }
               // When the countdown has passed, restart clears deadline.
               if (deadline != 0 && deadline < System.currentTimeMillis()) {
                  restart(true);
               }
               if (result == 5) {
                  view.showMessage("失败", 3000);
                  view.repaint();
                  view.serviceRepaints();
                  // The wait is at most 1 s, and shorter if a countdown is already due sooner. For
                  // example, with 400 ms left on the deadline it sleeps 400 ms.
                  try {
                     long sleepTime = 1000;
                     if (deadline > 0) {
                        sleepTime = Math.min(deadline - System.currentTimeMillis(), 1000);
                     }
                     if (sleepTime > 0) {
                        Thread.sleep(sleepTime);
                     }
                  } catch (InterruptedException ie) { }
                  restart(true);
                  clockRunning = (result != 4);
                  continue;
               }
               else if (result == 4) {
                  // Result 4 zeroes the clock and raceMillis and leaves clockRunning false, so no
                  // 20 ms step follows.
                  startTime = 0;
                  raceMillis = 0;
                  clockRunning = (result != 4);
                  continue;
               }
               else if (result == 1 || result == 2) {
                  // Result 2 costs 10 ms before the result is shown; raceMillis / 10 goes to the
                  // controller.
                  if (result == 2) {
                     raceMillis -= 10;
                  }
                  showResult();
                  controller.setRaceTime(raceMillis / 10);
                  controller.handleState(2);
                  if (controller.consumeTransition()) {
                     restart(true);
                  }
                  // handleState(2) may lead to shutdown; leaving at once skips the second step and
                  // the frame wait.
                  if (!running) {
                     break gameloop;
                  }
                  clockRunning = (result != 4);
                  continue;
               }
               clockRunning = (result != 4);
            }
            if (!running) {
               break gameloop;

            }
            rider.saveState();
            long newTime = System.currentTimeMillis();

            // Waits out the rest of the frame, at least 1 ms. For example, 12 ms since the last
            // frame gives a wait of 18 ms. realFrameTime starts at 0, so the first frame never
            // waits.
            if (newTime - realFrameTime < FRAME_DELAY) {  //less than delay
               try {
                  //wait for next frame
                  synchronized (this) { wait(Math.max(FRAME_DELAY - (newTime - realFrameTime), 1)); }
               } catch (InterruptedException ie) { }
               newTime = System.currentTimeMillis();
            }
            realFrameTime = newTime;
            view.repaint();
         } catch (Exception e) {
         }
      }
      // Reached after running is cleared; when the platform already called destroyApp, this call
      // does nothing.
      destroyApp(true);
   }

   // 顯示结果
   public void showResult() {
      // Keeps the simulation and view running for one second while the message shows, without
      // touching raceMillis. The local realFrameTime starts at 0, so the first frame skips the
      // wait.
      long realFrameTime = 0;
      // No front contact during the run gives one message, otherwise another.
      if (rider.frontContact == false) {
         view.showMessage("完美", 1000);
      } else {
         view.showMessage("完成", 1000);
      }

      // 顯示一秒
      long end = System.currentTimeMillis() + 1000;
      while (end > System.currentTimeMillis()) {
         if (paused) {
            view.repaint();
            break;
         }
         for (int i = 2; i > 0; i--) {
            // On result 5 it sleeps out the rest of the second and returns at once.
            if (rider.step() == 5) {
               try {
                  long sleepTime = end - System.currentTimeMillis();
                  if (sleepTime > 0) {
                     Thread.sleep(sleepTime);
                  }
               } catch (InterruptedException ie) { }
               return;
            }
         }
         rider.saveState();
         long newTime = System.currentTimeMillis();
         if (newTime - realFrameTime < FRAME_DELAY) {
            try { 
               synchronized (this) { wait(Math.max(FRAME_DELAY - (newTime - realFrameTime), 1)); }
            } catch (InterruptedException ie) { }
            newTime = System.currentTimeMillis();
         }
         realFrameTime = newTime;
         view.repaint();
      }
   }
 //設置移速
   public void setSpeed(int s) {
      // Passed straight to the rider; initialize calls it with 1 when loading ends.
      rider.setGear(s);
   }
}
