/*
 * Builds the emulator's main window, creating the screen, register, memory, disassembly and
 * CPU-control panels, wiring each menu item and the window's close event to a handler method, and
 * arranging the panels with a GroupLayout. The handlers work on shared singletons such as Memory
 * and Keyboard and on the static Cpu.screenInterrupt flag. After anything that changes the program
 * counter, they copy Memory's PC into the CPU panel's start field, and a later run starts from
 * that field. Closing the window and File > Exit take the same path, which stops the CPU thread
 * first. Key presses reach the Keyboard only while the screen panel has focus, and a mouse press
 * on the screen requests that focus.
 */
package alvivel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.GroupLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Main window: the screen, registers, memory and disassembly views and the CPU control, with menus
 * to load and save memory, set the ROM area and reset the machine.
 */
public class MainFrame extends JFrame {

    /** Creates new form MainFrame */
    public MainFrame() {
        // Every component and handler field is created inside initComponents, so none of them can
        // be used before it returns.
        initComponents();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        screenJPanel = new ScreenJPanel();
        registerJPanel = new RegisterJPanel();
        memoryPanel = new MemoryPanel();
        assemblerPanel = new AssemblerPanel();
        cpuPanel = new CpuPanel();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        loadAsmMenuItem = new JMenuItem();
        loadHexMenuItem = new JMenuItem();
        saveMemMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        machineMenu = new JMenu();
        romAreaMenuItem = new JMenuItem();
        resetMenuItem = new JMenuItem();
        fixedZoomMenuItem = new JCheckBoxMenuItem();
        screenInterruptMenuItem = new JCheckBoxMenuItem();

        // The frame does not dispose itself on close; the listener below sends the close button
        // through exitMenuItemActionPerformed instead.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Alvivel");
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                // The event argument is null here, which is harmless because the exit handler
                // never reads it.
                exitMenuItemActionPerformed(null);
            }
        });

        // Keys typed on the screen go to the keyboard buffer that programs read with IN r,(0).
        screenJPanel.setFocusable(true);
        // Clicking the screen requests keyboard focus, so that the key listener below receives
        // presses.
        screenJPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                screenJPanel.requestFocusInWindow();
            }
        });
        screenJPanel.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent evt) {
                // Each key press is passed on unfiltered, and Keyboard decides what to queue. The
                // tests show a shift press queues nothing, while a left arrow ends up as 0x15.
                Keyboard.instance().keyPressed(evt);
            }
        });

        fileMenu.setText("File");

        loadAsmMenuItem.setText("Load assembler program...");
        loadAsmMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadAsmMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(loadAsmMenuItem);

        loadHexMenuItem.setText("Load hex file...");
        loadHexMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                loadHexMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(loadHexMenuItem);

        saveMemMenuItem.setText("Save memory...");
        saveMemMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                saveMemMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(saveMemMenuItem);
        fileMenu.addSeparator();

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        machineMenu.setText("Machine");

        romAreaMenuItem.setText("ROM area...");
        romAreaMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                romAreaMenuItemActionPerformed(evt);
            }
        });
        machineMenu.add(romAreaMenuItem);

        resetMenuItem.setText("Reset");
        resetMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                resetMenuItemActionPerformed(evt);
            }
        });
        machineMenu.add(resetMenuItem);
        machineMenu.addSeparator();

        fixedZoomMenuItem.setText("Fixed zoom");
        fixedZoomMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                fixedZoomMenuItemActionPerformed(evt);
            }
        });
        machineMenu.add(fixedZoomMenuItem);

        screenInterruptMenuItem.setText("Screen interrupt");
        // The check box starts from the static flag's value at the time the frame is built, so the
        // menu and the CPU agree from the start.
        screenInterruptMenuItem.setSelected(Cpu.screenInterrupt);
        screenInterruptMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                screenInterruptMenuItemActionPerformed(evt);
            }
        });
        machineMenu.add(screenInterruptMenuItem);

        menuBar.add(machineMenu);

        setJMenuBar(menuBar);

        // Registers on top; below them the screen over the CPU control, then memory and
        // disassembly. The views never shrink below their preferred size.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The screen and the CPU panel share one column that takes up any extra width, while the
        // memory and disassembly panels keep their preferred width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(registerJPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(screenJPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(cpuPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(memoryPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(assemblerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );
        // The screen takes up any extra height above the CPU panel, and the memory and disassembly
        // panels may grow to the full height.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(registerJPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(screenJPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(cpuPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addComponent(memoryPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(assemblerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Sizes the window to the preferred sizes of the layout.
        pack();
    }

    private void loadAsmMenuItemActionPerformed(ActionEvent evt) {
        // The chooser opens in the working directory. Cancelling it does nothing.
        JFileChooser fc = new JFileChooser(".");
        fc.setFileFilter(new FileNameExtensionFilter("Assembler file (.asm)", "asm"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            loadAssembler(fc.getSelectedFile());
        }
    }

    /**
     * Assembles the file into memory. CpuPanel.runCpu takes the PC from its own field, so the
     * field gets the program's .run address.
     */
    void loadAssembler(File file) {
        // There are two ways loading can fail. An unreadable file makes loadFromAssembler return
        // false, and an assembly error throws. In both cases the start field keeps its old value;
        // for example, it stays "0000" after a bad line.
        try {
            if (Memory.instance().loadFromAssembler(file)) {
                // After a successful load, getPC holds the program's .run address. For example,
                // .run 0x8001 puts "8001" into the start field.
                cpuPanel.setStartAdress(Memory.instance().getPC());
            } else {
                JOptionPane.showMessageDialog(this, "File '" + file.getPath() + "' could not be read.");
            }
        } catch (IllegalArgumentException e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }
    }

    private void loadHexMenuItemActionPerformed(ActionEvent evt) {
        // No file filter is set, so any file can be picked. Cancelling returns without touching
        // memory.
        JFileChooser fc = new JFileChooser(".");
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String filename = fc.getSelectedFile().getPath();
        // The loader returns false for a file that does not exist. On success, the file's "!"
        // line, such as "!9000", has set the PC that is copied into the start field.
        if (Memory.instance().loadFromFile(filename)) {
            cpuPanel.setStartAdress(Memory.instance().getPC());
        } else {
            JOptionPane.showMessageDialog(this, "File '" + filename + "' could not be read.");
        }
    }

    private void saveMemMenuItemActionPerformed(ActionEvent evt) {
        // The dialog is modal, so this call returns only once it is closed.
        new SaveMemDialog(this, true).setVisible(true);
    }

    private void romAreaMenuItemActionPerformed(ActionEvent evt) {
        // The dialog is modal, like the save dialog above.
        new RomAreaDialog(this, true).setVisible(true);
    }

    /**
     * The memory reset wipes the charset and palette in memory, so the screen loads them again.
     */
    private void resetMenuItemActionPerformed(ActionEvent evt) {
        // Memory must be reset before the palette and screen are reset. In the other order, the
        // freshly loaded charset would be wiped again.
        Memory.instance().reset();
        screenJPanel.resetPalette();
        screenJPanel.reset();
        // The PC after a reset is 0, so the start field shows "0000".
        cpuPanel.setStartAdress(Memory.instance().getPC());
        repaint();
    }

    private void fixedZoomMenuItemActionPerformed(ActionEvent evt) {
        // The check box has already toggled when this runs, so isSelected gives the new setting.
        screenJPanel.setFixedZoom(fixedZoomMenuItem.isSelected());
        screenJPanel.repaint();
    }

    private void screenInterruptMenuItemActionPerformed(ActionEvent evt) {
        // Only the static flag changes. The CPU reads this field while it runs, so the change
        // takes effect without a restart.
        Cpu.screenInterrupt = screenInterruptMenuItem.isSelected();
    }

    /**
     * The CPU's Timer and the SoundThread are not daemon threads, so the program ends explicitly.
     */
    private void exitMenuItemActionPerformed(ActionEvent evt) {
        // The CPU thread is stopped before the process exits.
        cpuPanel.stopCpuThread();
        System.exit(0);
    }

    /**
     * The handlers reach the panels and menu items through these fields. MainFrameTest also reads
     * several of them by name through reflection, so renaming a field breaks those tests.
     */
    private AssemblerPanel assemblerPanel;
    private CpuPanel cpuPanel;
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    private JCheckBoxMenuItem fixedZoomMenuItem;
    private JMenuItem loadAsmMenuItem;
    private JMenuItem loadHexMenuItem;
    private JMenu machineMenu;
    private JMenuBar menuBar;
    private MemoryPanel memoryPanel;
    private RegisterJPanel registerJPanel;
    private JMenuItem resetMenuItem;
    private JMenuItem romAreaMenuItem;
    private JMenuItem saveMemMenuItem;
    private JCheckBoxMenuItem screenInterruptMenuItem;
    private ScreenJPanel screenJPanel;
}
