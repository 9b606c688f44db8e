/*
 * Lets the user view and change the ROM range kept by the shared Memory instance. The constructor
 * builds the widgets and fills both fields from Memory through displayArea. It then attaches an
 * AdressVerifier to each field, so leaving a field with bad text shows a message and keeps the
 * focus there. The set button converts both fields, refuses half-open or reversed ranges, writes
 * begin and end back to Memory and hides the dialog; cancel hides it without touching Memory.
 */
package alvivel;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.GroupLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;

public class RomAreaDialog extends JDialog {
    // Accepts an empty field, only '-' characters, or a hexadecimal address
    class AdressVerifier extends InputVerifier {
      /**
       * Reads the trimmed, lowercased text one character at a time, and the first character picks
       * the mode. After a leading '-', every remaining character must also be '-', so ---- passes
       * and -1 fails. Any other text must consist of 0-9 and a-f only, so 0A1F passes once
       * lowercased. Returning false makes Swing keep the focus in the field.
       */
      public boolean verify(JComponent jc) {
        JTextField ta = (JTextField)jc;
        String s = ta.getText().trim().toLowerCase();
        StringReader sr = new StringReader(s);
        try {
          int c = sr.read(); 
          // An empty or all-blank field is accepted here.
          if (c == -1) return true;
          if (c == '-') {
              while(c != -1) {
                  if (c != '-') {
                      JOptionPane.showMessageDialog(null,"Hexadezimale Adresse oder '-' erwartet.");
                      return false;
                  }
                  c = sr.read();
              }
              return true;
          }
          while(c != -1) {
            if (c >= '0' && c <= '9' || c >= 'a' && c <= 'f') {
            } else {
              JOptionPane.showMessageDialog(null,"Hexadezimale Adresse oder '-' erwartet.");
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
     * Creates new form RomAreaDialog
     */
    public RomAreaDialog(Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // Runs after initComponents so the stored range replaces the 0000 placeholder texts.
        displayArea();
        beginTextField.setInputVerifier(new AdressVerifier());
        endTextField.setInputVerifier(new AdressVerifier());
    }
    
    /**
     * Shows the range only when both bounds are non-negative and begin does not exceed end. Any
     * other combination, such as a begin of -1, appears as ---- in both fields, which the set
     * button reads back as -1.
     */
    private void displayArea() {
        Memory mem = Memory.instance();
        if ((mem.getBeginRom() >= 0) &&
            (mem.getEndRom() >= 0) &&
            (mem.getBeginRom() <= mem.getEndRom())) {
            beginTextField.setText(Assembler.int2hex(mem.getBeginRom(), 4));
            endTextField.setText(Assembler.int2hex(mem.getEndRom(), 4));
        } else {
           beginTextField.setText("----");
           endTextField.setText("----");
        }
        
    }

    /**
     * Widgets created in initComponents; the two text fields hold the begin and end address as
     * typed.
     */
    private JTextField beginTextField;
    private JButton cancelButton;
    private JTextField endTextField;
    /**
     * jLabel1 is the dash between the two fields, and jLabel2 is the caption in front of them.
     */
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JButton setButton;

    /**
     * Creates the widgets, wires the buttons to their handlers and lays them out.
     */
    private void initComponents() {

        beginTextField = new JTextField();
        endTextField = new JTextField();
        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        cancelButton = new JButton();
        setButton = new JButton();

        // Closing through the window frame disposes the dialog, while both buttons only hide it.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Set ROM area");

        beginTextField.setFont(new Font("Ubuntu Mono", 0, 15));
        beginTextField.setText("0000");

        endTextField.setFont(new Font("Ubuntu Mono", 0, 15));
        endTextField.setText("0000");

        jLabel1.setText("-");

        jLabel2.setText("ROM Area:");

        cancelButton.setText("Cancel");
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelButtonActionPerformed(evt);
            }
        });

        setButton.setText("Set Rom Area");
        setButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                setButtonActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // One row holds the caption, begin field, dash and end field. The button row below shares
        // its width, and its stretchable gap pushes the set button to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(beginTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(endTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(cancelButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                        .addComponent(setButton)))
                .addContainerGap(-1, Short.MAX_VALUE))
        );
        // Both rows align on the text baseline, separated by a gap with a preferred size of 32
        // that can grow.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(beginTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(endTextField, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(setButton))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Hides the dialog and leaves Memory unchanged.
     */
    private void cancelButtonActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Field text starting with '-' stands for -1; other text goes through Assembler.hex2int.
     * Example: - with - gives -1 and -1, which passes both checks below and is stored as well.
     */
    private void setButtonActionPerformed(ActionEvent evt) {
        int bAdr,eAdr;
        if (beginTextField.getText().startsWith("-")) bAdr = -1;
        else bAdr = Assembler.hex2int(beginTextField.getText());
        if (endTextField.getText().startsWith("-")) eAdr = -1;
        else eAdr = Assembler.hex2int(endTextField.getText());
        // Exactly one negative bound, such as 0100 with ----, is refused and the dialog stays
        // open.
        if (((bAdr < 0) && (eAdr >= 0)) ||
            ((bAdr >= 0) && (eAdr < 0))) {
           JOptionPane.showMessageDialog(null, "Ein Bereich muss aus zwei Adressen bestehen.\n'-' - '-' gibt den ganzen Speicher als Ram frei.");
           return;
        } 
        // Reversed bounds such as 03ff with 0100 are refused as well.
        if (bAdr > eAdr) {
           JOptionPane.showMessageDialog(null, "Die Startadresse muss vor der Endadresse liegen!");
           return;
        } 
        // Memory drops a begin that passes the old end, so a range moved up gets its end first.
        if (bAdr > Memory.instance().getEndRom()) Memory.instance().setEndRom(eAdr);
        Memory.instance().setBeginRom(bAdr);
        Memory.instance().setEndRom(eAdr);
        
        setVisible(false);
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
            Logger.getLogger(RomAreaDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(RomAreaDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(RomAreaDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(RomAreaDialog.class.getName()).log(Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                // Builds the dialog on the event thread with a fresh JFrame as owner, so the
                // dialog can run alone; closing its window ends the JVM.
                RomAreaDialog dialog = new RomAreaDialog(new javax.swing.JFrame(), true);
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
