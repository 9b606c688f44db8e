/*
 * Collects what is needed to write memory contents to a file: a list of address ranges, a program
 * start address, a file name, and whether to write assembler source or a dump with a chosen number
 * of bytes per line. BereicheVerifier and StartadresseVerifier check the range area and the start
 * field when focus leaves them, and getBereiche parses the range text with the same grammar into
 * Bereich objects. The save button passes those ranges to Memory.saveToAssembler or
 * Memory.saveToFile and records the file name in the static lastFileName, which the next dialog
 * instance shows as its default. The checkbox keeps the file name's extension in step with the
 * chosen format.
 */
package alvivel;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import alvivel.Assembler.DefType;

public class SaveMemDialog extends JDialog {
    // Checks ranges of the form [" or @]start[-end], separated by whitespace
    class BereicheVerifier extends InputVerifier {
      public boolean verify(JComponent jc) {
        JTextArea ta = (JTextArea)jc;
        String s = ta.getText().trim().toLowerCase();
        StringReader sr = new StringReader(s);
        try {
          int c = sr.read(); 
          while (c != -1) {
            while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            DefType type = DefType.HexadecimalType;
            if (c == '"') {
                c = sr.read();
                type = DefType.StringType;
                while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            } else if (c == '@') {
                c = sr.read();
                type = DefType.BinaryType;
                while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            }
            // Text that ends after a prefix, after a start or after a '-' is accepted, so a lone @
            // or 0100- passes.
            if (c == -1) return true;
            // Uppercase digits such as F4C3 were already lowercased to f4c3, so only 0-9 and a-f
            // are tested.
            if (c >= '0' && c <= '9' || c >= 'a' && c <= 'f') {
            } else {
              JOptionPane.showMessageDialog(null,"Hexadezimale Start-Adresse erwartet. Bitte Bereiche in der Form '01ab-F4C3' eingeben.");
              return false;
            }
            while(c != -1 && (c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) c = sr.read();
            while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            if (c == -1) return true;
            // Without a '-', the character in c starts the next entry, so 0100 0200 reads as two
            // single addresses.
            if (c == '-') {
                c = sr.read();
                while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
                if (c == -1) return true;
                if (c >= '0' && c <= '9' || c >= 'a' && c <= 'f') {
                } else {
                  JOptionPane.showMessageDialog(null,"Hexadezimale End-Adresse erwartet. Bitte Bereiche in der Form '01ab-F4C3' eingeben.");
                  return false;
                }
                while(c != -1 && (c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) c = sr.read();
            }                
          }
          return true;
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }    
      }    
    }    
    
    class StartadresseVerifier extends InputVerifier {
      /**
       * Unlike AdressVerifier, this check has no '-' form: every character must be 0-9 or a-f
       * after trimming and lowercasing. An empty field passes because the loop never runs.
       */
      public boolean verify(JComponent jc) {
        JTextField ta = (JTextField)jc;
        String s = ta.getText().trim().toLowerCase();
        StringReader sr = new StringReader(s);
        try {
          int c = sr.read(); 
          while(c != -1) {
            if (c >= '0' && c <= '9' || c >= 'a' && c <= 'f') {
            } else {
              JOptionPane.showMessageDialog(null,"Hexadezimale Adresse erwartet.");
              return false;
            }
            c = sr.read();
          }
          return true;
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }    
      }    
    }    
    
    /**
     * Shared by all instances and set only after a save call has returned, so a cancelled dialog
     * keeps the previous name. Empty means no save has happened yet.
     */
    public static String lastFileName = "";
    
    /**
     * Creates new form SaveMemDialog
     */
    public SaveMemDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        bereicheTextArea.setInputVerifier(new BereicheVerifier());
        progStartTextfield.setInputVerifier(new StartadresseVerifier());
        // Replaces the default from initComponents with the last saved name, or with memdump.txt
        // when there is none.
        filenameTextField.setText(lastFileName.isEmpty() ? "memdump.txt" : lastFileName);
    }

    private JCheckBox assemblerCheckBox;
    private JTextArea bereicheTextArea;
    private JButton browseButton;
    private JButton cancelButton;
    private JTextField filenameTextField;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    /**
     * jTextArea1 is a read-only help text with one example per range prefix, and jTextField1 holds
     * the bytes per line for the dump format.
     */
    private JTextArea jTextArea1;
    private JTextField jTextField1;
    private JTextField progStartTextfield;
    private JButton saveButton;

    /**
     * Creates the widgets, wires the buttons and checkbox to their handlers and lays them out.
     * Field texts set here are defaults that the constructor may override.
     */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        bereicheTextArea = new JTextArea();
        jLabel1 = new JLabel();
        progStartTextfield = new JTextField();
        jLabel2 = new JLabel();
        jLabel4 = new JLabel();
        filenameTextField = new JTextField();
        saveButton = new JButton();
        cancelButton = new JButton();
        browseButton = new JButton();
        assemblerCheckBox = new JCheckBox();
        jLabel5 = new JLabel();
        jTextField1 = new JTextField();
        jScrollPane2 = new JScrollPane();
        jTextArea1 = new JTextArea();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Speicherinhalt speichern");

        // The range area never scrolls sideways, only vertically, within its 107-pixel layout
        // width.
        jScrollPane1.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        bereicheTextArea.setColumns(9);
        bereicheTextArea.setFont(new Font("Nimbus Mono L", 0, 15));
        bereicheTextArea.setRows(4);
        jScrollPane1.setViewportView(bereicheTextArea);

        jLabel1.setText("Speicherbereiche:");

        progStartTextfield.setFont(new Font("Nimbus Mono L", 0, 15));
        progStartTextfield.setText("0000");

        jLabel2.setText("Programmstart:");

        jLabel4.setText("Datei:");

        filenameTextField.setText("memdump.txt");

        saveButton.setText("Speichern");
        saveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                saveButtonActionPerformed(evt);
            }
        });

        cancelButton.setText("Abbrechen");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        browseButton.setText("Suchen");
        browseButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                browseButtonActionPerformed(evt);
            }
        });

        assemblerCheckBox.setText("save as Assembler");
        assemblerCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                assemblerCheckBoxActionPerformed(evt);
            }
        });

        jLabel5.setText("Bytes / Line:");

        // Default of 16 bytes per line; saveButtonActionPerformed parses it only for the dump
        // format.
        jTextField1.setText("16");

        jScrollPane2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        jScrollPane2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(20);
        jTextArea1.setFont(new Font("Ubuntu", 0, 12));
        jTextArea1.setRows(5);
        // Help text: a '"' prefix marks a string range, '@' a binary range and no prefix a
        // hexadecimal range, matching the DefType values getBereiche picks.
        jTextArea1.setText("Strings:\n  \"0000-3FFF\nBinary:\n   @0000-3FFF\nHexadecimal:\n   0000-3FFF");
        jTextArea1.setBorder(null);
        jScrollPane2.setViewportView(jTextArea1);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The range area and help text sit side by side to the right of the captions, with the
        // start field and checkbox, the file row and the button row stacked below.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cancelButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addComponent(saveButton))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jLabel5)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                            .addComponent(jLabel2))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(progStartTextfield, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(assemblerCheckBox)
                                .addGap(0, 16, Short.MAX_VALUE))
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 107, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE))))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(filenameTextField)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseButton)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addGap(52, 52, 52)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(jLabel5)
                            .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)))
                    .addComponent(jScrollPane1)
                    .addComponent(jScrollPane2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(progStartTextfield, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(assemblerCheckBox))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel4)
                    .addComponent(filenameTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(browseButton))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(saveButton)
                    .addComponent(cancelButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * The filter follows the checkbox, listing .asm files for assembler output and .txt files for
     * dumps. It only filters the listing and adds no extension to the chosen name.
     */
    private void browseButtonActionPerformed(ActionEvent evt) {
        JFileChooser fc = new JFileChooser();
        FileNameExtensionFilter f;
        if (assemblerCheckBox.isSelected()) 
            f = new FileNameExtensionFilter("Assembler file (.asm)", "asm");
        else
            f = new FileNameExtensionFilter("Memory dumps (.txt)", "txt");
        fc.setFileFilter(f);
        int returnVal = fc.showSaveDialog(this);

        // Cancelling the chooser hides the whole dialog, not just the chooser. Otherwise the
        // absolute path of the chosen file replaces the file name field.
        if (returnVal == JFileChooser.CANCEL_OPTION) {
            setVisible(false); 
            return;
        }
        filenameTextField.setText(fc.getSelectedFile().getAbsolutePath());
    }

    /**
     * Reads the start address, the parsed ranges and the trimmed file name, then saves in the
     * format the checkbox selects.
     */
    private void saveButtonActionPerformed(ActionEvent evt) {
        int progStart = Assembler.hex2int(progStartTextfield.getText().trim());
        List<Bereich> bereiche = getBereiche();
        String filename = filenameTextField.getText().trim();
        if (assemblerCheckBox.isSelected()) {
            Memory.instance().saveToAssembler(filename, progStart, bereiche);
        } else {
            System.out.println("Saving...");
            // Integer.parseInt throws NumberFormatException on text such as 16x or an empty field.
            // That ends the handler before lastFileName is updated and leaves the dialog open.
            Memory.instance().saveToFile(filename, progStart, bereiche, Integer.parseInt(jTextField1.getText()));
        }
        // Reached only if neither save call threw.
        lastFileName = filename;
        setVisible(false);
    }

    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Swaps the extension only when the name does not already end with the one for the new state.
     * Example with '/' as separator: dump.txt becomes dump.asm, and dump becomes dump.asm because
     * both index lookups give -1. Also, dir.v2/dump becomes dir.v2/dump.asm because its dot at
     * index 3 lies before the separator at index 6.
     */
    private void assemblerCheckBoxActionPerformed(ActionEvent evt) {
        String fn = filenameTextField.getText();
        String e = assemblerCheckBox.isSelected() ? ".asm" : ".txt";
        if (!fn.endsWith(e)) {
            int i = fn.lastIndexOf('.');
            // Only a dot in the file name itself starts an extension, not one in a folder name.
            if (i > fn.lastIndexOf(File.separatorChar)) {
                fn = fn.substring(0, i);
            }
            fn += e;
            filenameTextField.setText(fn);
        }
    }

    // Parses the entered ranges; a range without end address covers only its start address
    List<Bereich> getBereiche() {
        // Collected ranges, returned as far as filled when the text ends or an exception occurs.
        List<Bereich> e = new ArrayList<Bereich>();
        String s = bereicheTextArea.getText().trim().toLowerCase();
        StringReader sr = new StringReader(s);
        try {
          int c = sr.read(); 
          while (c != -1) {
            while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            // Each round reads one entry, and the type falls back to hexadecimal for every entry
            // without a prefix.
            DefType type = DefType.HexadecimalType;
            if (c == '"') {
                c = sr.read();
                type = DefType.StringType;
                while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            } else if (c == '@') {
                c = sr.read();
                type = DefType.BinaryType;
                while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            }
            // A prefix with nothing after it adds no range.
            if (c == -1) return e;
            String h1 = "";
            // Gathers the hex run as a string for Assembler.hex2int. Example: the text "0000-00ff
            // @100 yields a StringType range from 0000 to 00ff, then a BinaryType range whose end
            // equals its start from 100.
            while(c != -1 && (c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) {
                h1 += (char)c;
                c = sr.read();
            }
            int start = Assembler.hex2int(h1);
            int end = start;
            while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
            // Whitespace is skipped on both sides of '-', so 0000 - 00ff reads like 0000-00ff.
            if (c == '-') {
                c = sr.read();
                while(c != -1 && (c == ' ' || c == '\n' || c == '\t')) c = sr.read();
                String h2 = "";
                while(c != -1 && (c >= '0' && c <= '9' || c >= 'a' && c <= 'f')) {
                    h2 += (char)c;
                    c = sr.read();
                }
                end = Assembler.hex2int(h2);
            }                
            // Each entry adds one Bereich in input order, and duplicates or overlaps are kept as
            // entered.
            e.add(new Bereich(start, end, type));
          }
          return e;
        } catch (Exception ex) {
          ex.printStackTrace();
          return e;
        }    
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        try {
            // Switches to Nimbus when it is installed and otherwise keeps the default look and
            // feel; each failure is logged and startup continues.
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SaveMemDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(SaveMemDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SaveMemDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(SaveMemDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Builds the dialog on the event thread with a fresh JFrame as owner, so the
                // dialog can run alone; closing its window ends the JVM.
                SaveMemDialog dialog = new SaveMemDialog(new javax.swing.JFrame(), true);
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }


}
