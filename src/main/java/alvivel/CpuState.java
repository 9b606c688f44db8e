/*
 * Shared run, step and halt state of the emulated processor, held in one lazily created instance.
 * Every change goes through setState, which records the time and notifies all observers, such as
 * the control panel.
 */
package alvivel;

import java.util.Observable;

/**
 * Cpu behavior (run, step, halt) with Observable
 */
public class CpuState extends Observable {

    /** run, step (run one instruction), halt */
    public enum State {

        cpuHalt, cpuStep, cpuRun
    }
    /**
     * Starts halted, so isRunning is false until run or step is called.
     */
    private State state = State.cpuHalt;
    private static CpuState uniqueInstance = null;
    private long lastChange = System.currentTimeMillis();

    public static CpuState instance() {
        if (uniqueInstance == null) {
            uniqueInstance = new CpuState();
        }
        return uniqueInstance;
    }

    private CpuState() {
    }

    public State getState() {
        return state;
    }

    public boolean isRunning() {
        // cpuStep counts as running, so callers treat a pending single step like a run.
        if (state == State.cpuHalt) {
            return false;
        }
        return true;
    }

    public synchronized void setState(State st) {
        state = st;
        lastChange = System.currentTimeMillis();
        /*
         * Observer notifizieren dass sich CpuState geaendert hat
         */
        setChanged();
        notifyObservers();
    }

    public void run() {
        setState(State.cpuRun);
    }

    public void step() {
        setState(State.cpuStep);
    }

    public void halt() {
        setState(State.cpuHalt);
    }
}
