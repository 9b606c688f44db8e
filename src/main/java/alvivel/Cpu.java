package alvivel;

import java.util.TimerTask;

/**
 * The CPU task which is running the commands and controlling execution.
 * The CPU also serves as clock and updates the time registers.
 */
public class Cpu extends TimerTask {

  /**
   * Number of commands run per timer tick.
   */
  public static int cpuTakt = 1000;
  /**
   * This controls if an interrupt for the screen refresh should be
   * activated or not.
   */
  public static boolean screenInterrupt = true;
  /**
   * Countdowns in timer ticks: screen refresh every 20, clock update every 10.
   */
  private int countScreenRefresh;
  private int timeRefresh;
  /**
   * Elapsed wall-clock time is accumulated to advance the clock one
   * second at a time.
   */
  private long timeLastMilliseconds;
  private long timeRemainingMilliseconds;
  /**
   * Days per month, indexed by month - 1, so months run 1 to 12.
   */
  private int[] days = new int[] {31,28,31,30,31,30,31,31,30,31,30,31};

  public Cpu() {
    super();
    countScreenRefresh = 20;
    timeRefresh = 10;
    timeLastMilliseconds = System.currentTimeMillis();
    timeRemainingMilliseconds = 0;
  }

  /**
   * Increments second, minute, hour, day, month, year
   */
  public void timeTick() {
    Memory mem = Memory.instance();
    // Clock layout: seconds 0xFF7D, minutes 0xFF7E, hours 0xFF7F, day 0xFF80, month 0xFF81, year
    // word 0xFF82. A higher field is written only when the lower one rolls over.
    int sec = mem.getByte(ScreenJPanel.timerSec) + 1;
    if (sec > 59) {
      sec = 0;
      int min = mem.getByte(ScreenJPanel.timerMin) + 1;
      if (min > 59) {
        min = 0;
        int hour = mem.getByte(ScreenJPanel.timerHour) + 1;
        if (hour > 23) {
          hour = 0;
          int day = mem.getByte(ScreenJPanel.timerDay);
          int month = mem.getByte(ScreenJPanel.timerMonth);
          int year = mem.getWord(ScreenJPanel.timerYear);
          day++;
          int maxDays = days[(month-1) % 12];
          // Every year divisible by 4 counts as a leap year.
          if (month == 2  &&  year % 4 == 0)  maxDays++;
          if (day > maxDays) {
            day = 1;
            if (++month > 12) {
              month = 1;
              year++;
            }
          }
          mem.setByte(ScreenJPanel.timerDay, day);
          mem.setByte(ScreenJPanel.timerMonth, month);
          mem.setWord(ScreenJPanel.timerYear, year);
        }
        mem.setByte(ScreenJPanel.timerHour, hour);
      }
      mem.setByte(ScreenJPanel.timerMin, min);
    }
    mem.setByte(ScreenJPanel.timerSec, sec);
  }

  /**
   * Advances the clock, runs a number of program steps, and every 20 ticks
   * flags a screen refresh and raises the screen interrupt.
   */
  @Override
  public void run() {
    if (CpuState.instance().isRunning()) {
      timeRefresh--;
      // Every 10 ticks, update the clock.
      if (timeRefresh == 0) {
        timeRefresh = 10;
        // Advance the clock by the elapsed whole seconds.
        long t = System.currentTimeMillis();
        timeRemainingMilliseconds += t - timeLastMilliseconds;
        timeLastMilliseconds = t;
        // The remainder carries over, so no time is lost between checks; exactly 1000 ms waits for
        // the next check.
        while (timeRemainingMilliseconds > 1000) {
          timeRemainingMilliseconds -= 1000;
          timeTick();
        }
      }
      // Run a number of commands, unless frozen or stopped.
      for (int i=0; CpuState.instance().isRunning() && i<cpuTakt; i++) {
        try {
          Command command = new Command();
          command.run();
        } catch(Exception e) {
          // A command that fails stops the CPU and is reported; PC is already past the command.
          System.out.println("Cpu: " + e + " before " + Assembler.int2hex(Memory.instance().getPC(), 4));
          CpuState.instance().halt();
        }
        // In step mode, exactly one command runs before halting.
        if (CpuState.instance().getState() == CpuState.State.cpuStep)
          CpuState.instance().halt();
      }
    }
    // Counts down even while stopped, so the refresh flag keeps being set.
    countScreenRefresh--;
    // Every 20 ticks, flag the screen refresh and handle an interrupt.
    if (countScreenRefresh == 0) {
      countScreenRefresh = 20;
      // Refresh flag for the running program.
      Memory.instance().setByte(ScreenJPanel.screenRefresh, 1);
      if (CpuState.instance().isRunning() && screenInterrupt
            && Memory.instance().isEnableInterrupt()) {
        // Interrupt entry: the current PC is pushed, execution jumps to 0xFF73, and interrupts
        // stay disabled until reti enables them again.
        Memory.instance().pushWord(Memory.instance().getPC());
        Memory.instance().setPC(ScreenJPanel.screenInterrupt);
        Memory.instance().setEnableInterrupt(false);
      }
    }
  }
}
