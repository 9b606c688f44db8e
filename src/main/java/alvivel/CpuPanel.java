/*
 * Swing panel that drives the emulated processor: it starts a background timer that runs the cpu
 * task every millisecond, and turns the Halt, Run and Step controls into changes of the shared
 * CpuState singleton. The program counter moves between the text field and Memory. Run, and Step
 * while halted, load the field's hex text into the PC, while Halt and a finished step write the PC
 * back as four hex digits. The panel observes CpuState, so the radio buttons follow state changes
 * made by any caller. The slider writes its 1 to 1000 kHz value into the static Cpu.cpuTakt.
 */
package alvivel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CpuPanel extends javax.swing.JPanel implements Observer {

    private Cpu cpu;
    /**
     * Background timer whose own thread repeatedly executes cpu; it is cancelled by stopCpuThread.
     */
    private Timer timer;

    /** Creates new form CpuPanel */
    public CpuPanel() {
        // The components must exist before the following lines touch the slider and the text
        // field.
        initComponents();

        // Set the rate directly: the slider already holds 1000, and setting a slider to its
        // current value fires no change event, so the slider listener would not do it.
        Cpu.cpuTakt = 1000;
        frequencySlider.setValue(1000);
        // Show the current PC so that a first Run or Step starts where Memory already points, not
        // at the field's default 0000.
        regPCTextField.setText(Assembler.int2hex(Memory.instance().getPC(), 4));
        // Register before the timer starts, so state changes made while the task runs reach
        // update.
        CpuState.instance().addObserver(this);
        cpu = new Cpu();
        timer = new Timer();
        // First execution after 1 ms, then again with a 1 ms delay each time, on the timer thread
        // rather than the Swing event thread.
        timer.schedule(cpu, 1, 1);
    }
    
    public void stopCpuThread() {
      // A cancelled java.util.Timer cannot schedule again, so the cpu task stops for good for this
      // panel.
      timer.cancel();
    }

    /**
     * setze Startadresse im textfield
     * @param adress
     */
    public void setStartAdress(int adress) {
        // Only the field changes here; Memory's PC is loaded from it at the next Run, or at a Step
        // while halted.
        regPCTextField.setText(Assembler.int2hex(adress, 4));
    }

    /**
     * Liefere Taktfrequenz in kHz (1...1000)
     * @return
     */
    public int getTakt() {
        return frequencySlider.getValue();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        cpuStateGroup = new ButtonGroup();
        haltButton = new JRadioButton();
        runButton = new JRadioButton();
        frequencySlider = new JSlider();
        stepButton = new JButton();
        jLabel1 = new JLabel();
        regPCTextField = new JTextField();

        // Both radio buttons share one group, so selecting one deselects the other; update relies
        // on this to show a single state.
        cpuStateGroup.add(haltButton);
        haltButton.setSelected(true);
        haltButton.setText("Halt");
        haltButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                haltButtonActionPerformed(evt);
            }
        });

        cpuStateGroup.add(runButton);
        runButton.setText("Run");
        runButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                runButtonActionPerformed(evt);
            }
        });

        frequencySlider.setMajorTickSpacing(100);
        frequencySlider.setMaximum(1000);
        // The range 1 to 1000 matches the kHz values that getTakt documents and that go into
        // Cpu.cpuTakt.
        frequencySlider.setMinimum(1);
        frequencySlider.setMinorTickSpacing(50);
        frequencySlider.setPaintTicks(true);
        frequencySlider.setValue(1000);
        frequencySlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent evt) {
                frequencySliderStateChanged(evt);
            }
        });

        stepButton.setText("Step");
        stepButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                stepButtonActionPerformed(evt);
            }
        });

        jLabel1.setHorizontalAlignment(SwingConstants.RIGHT);
        // Matches the initial slider value of 1000; after that, frequencySliderStateChanged keeps
        // the label in step with the slider.
        jLabel1.setText("1000 kHz");

        regPCTextField.setText("0000");

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(frequencySlider, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(regPCTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(haltButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(runButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(stepButton)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel1))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(frequencySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel1))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 59, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(regPCTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(haltButton)
                            .addComponent(runButton)
                            .addComponent(stepButton)))))
        );
    }// </editor-fold>

    /*
     * @see alvivel.CpuState
     */
    public void update(Observable o, Object arg) {

        // Ignore notifications from any other Observable this panel might be registered with.
        if (!(o instanceof CpuState))
            return;

        // A pending step counts as running, so Run stays selected during a single step. Observable
        // calls this on whichever thread called setState.
        if (CpuState.instance().isRunning())
            runButton.setSelected(true);
        else
            haltButton.setSelected(true);
    }

    public void haltCpu() {
        // Halting is a no-op when already halted, which leaves the field's text untouched.
        if (!CpuState.instance().isRunning())
            return;
        CpuState.instance().halt();
        // Write the stopped PC back, so a later Run or Step continues from it, since those load
        // the field into the PC.
        regPCTextField.setText(Assembler.int2hex(Memory.instance().getPC(), 4));
    }

    public void runCpu() {
        // Only an ongoing run is skipped; from cpuStep or cpuHalt, the PC is reloaded from the
        // field before running.
        if (CpuState.instance().getState() == CpuState.State.cpuRun)
            return;

        // The field is parsed as hex, so any address the user typed while halted takes effect
        // here.
        Memory.instance().setPC(Assembler.hex2int(regPCTextField.getText()));

        CpuState.instance().run();
    }

    public void stepCpu() {
        // While halted, the field supplies the PC; during a run the current PC is kept and the
        // step continues from it.
        if (!CpuState.instance().isRunning()) {
            Memory.instance().setPC(Assembler.hex2int(regPCTextField.getText()));
        }
        CpuState.instance().step();
        /*
         * warte auf Befehlsausführung,
         * dann setze PC im textfield
         */
        while (CpuState.instance().getState() == CpuState.State.cpuStep) {
        }
        // Show the PC after the executed instruction, ready for the next step.
        regPCTextField.setText(Assembler.int2hex(Memory.instance().getPC(), 4));
    }


    private void haltButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_haltButtonActionPerformed
        haltCpu();
    }//GEN-LAST:event_haltButtonActionPerformed

    private void runButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_runButtonActionPerformed
        runCpu();
    }//GEN-LAST:event_runButtonActionPerformed

    private void frequencySliderStateChanged(ChangeEvent evt) {//GEN-FIRST:event_frequencySliderStateChanged
        // Each slider move takes effect at once by writing the shared static Cpu.cpuTakt, and the
        // label shows the same value.
        int f = getTakt();
        Cpu.cpuTakt = f;
        jLabel1.setText(f + " kHz");
    }//GEN-LAST:event_frequencySliderStateChanged

    private void stepButtonActionPerformed(ActionEvent evt) {//GEN-FIRST:event_stepButtonActionPerformed
        stepCpu();
    }//GEN-LAST:event_stepButtonActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup cpuStateGroup;
    private JSlider frequencySlider;
    private JRadioButton haltButton;
    private JLabel jLabel1;
    /**
     * Holds the PC as hex text. It is the PC's source at Run and at a halted Step, and it is
     * rewritten at Halt and after each step.
     */
    private JTextField regPCTextField;
    private JRadioButton runButton;
    private JButton stepButton;
    // End of variables declaration//GEN-END:variables
}
