/*
 * Shows a hex dump of the shared Memory singleton and lets the user edit it. The panel observes
 * Memory, and a change inside the visible window schedules one repaint on the event thread. Each
 * paint rebuilds the text area from startAdress: eight bytes per row, with as many rows as fit the
 * area's height. The first text field holds the address in hex, and pressing Enter there moves the
 * view. The second field writes quoted characters or space-separated hex bytes starting at that
 * address, then advances the address field past the written bytes.
 */
package alvivel;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.util.Observable;
import java.util.Observer;

import javax.swing.GroupLayout;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;

public class MemoryPanel extends javax.swing.JPanel implements Observer, AlvivelPanel {

    /**
     * First address shown in the top row; paint reads it every time, so changing it only needs a
     * repaint.
     */
    private int startAdress;
    /**
     * Shared event-thread task; its done flag makes sure at most one refresh is queued at a time.
     */
    private UpdateRequest updateRequest;

    /** Creates new form MemoryPanel */
    public MemoryPanel() {
        initComponents();
        // Scrolling is off, so the visible height alone decides how many rows getMaxLines allows.
        jScrollPane1.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        jScrollPane1.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        startAdress = 0;
        jTextArea1.repaint();
        updateRequest = new UpdateRequest(this);
        // From here on every Memory notification reaches update(Observable, Object).
        Memory.instance().addObserver(this);
    }

    public int getStartAdress() {
        return startAdress;
    }

    public void setStartAdress(int startAdress) {
        this.startAdress = startAdress;
        repaint();
    }

    /**
     * Whole text lines that fit the area, minus one: a 368 pixel area with a 15 pixel line height
     * gives 368 / 15 - 1 = 23 rows.
     */
    public int getMaxLines() {
        return jTextArea1.getHeight() / jTextArea1.getFontMetrics(jTextArea1.getFont()).getHeight()-1;
    }

    @Override
    public void paint(Graphics g) {
        // The text is rebuilt before the normal painting, so each paint shows current memory at
        // startAdress.
        drawMem(startAdress);
        super.paint(g);
    }

    /**
     * Builds rows like "0100 - 41 42 ... AB......": a four-digit address, eight hex bytes, and an
     * ASCII column where values below 32 print as '.'. No newline follows the last row, so the row
     * count matches maxLines exactly.
     */
    void drawMem(int adress) {
        int address = adress;
        String txt = "";

        int maxLines = getMaxLines();
        for (int i = 0; i < maxLines; i++) {
            txt += Assembler.int2hex(address, 4) + " -";

            String asc = "";
            for (int j = 0; j < 8; j++) {
                int value = Memory.instance().getByte(address);
                txt += " " + Assembler.int2hex(value, 2);
                asc += value >= 32 ? (char) value : '.';
                address++;
            }
            txt += " " + asc;
            if (i + 1 < maxLines) {
                txt += "\n";
            }
        }
        jTextArea1.setText(txt);
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (!isVisible()) {
            return;
        }
        if (!(observable instanceof Memory)) {
            return;
        }
        if (!(arg instanceof Integer)) {
            return;
        }
        int adr = (Integer) arg;

        // Only writes in the shown window count: with startAdress 0x100 and 23 rows, that is 0x100
        // up to 0x1B7. Clearing the done flag before queueing drops further changes until the
        // queued refresh has run.
        if (adr >= startAdress && adr < startAdress + getMaxLines()*8) {
            if (updateRequest.isDone()) {
                updateRequest.setDone(false);
                EventQueue.invokeLater(updateRequest);
            }
            return;
        }
    }

    @Override
    public void update() {
        repaint();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();
        jTextField1 = new javax.swing.JTextField();
        jTextField2 = new javax.swing.JTextField();

        jTextArea1.setEditable(false);
        jTextArea1.setColumns(15);
        jTextArea1.setFont(new java.awt.Font("Monospaced", 0, 12));
        jTextArea1.setRows(5);
        jTextArea1.setText("0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA\n0000 - 00 00 00 00 00 00 00 00 AAAAAAAA");
        jScrollPane1.setViewportView(jTextArea1);

        jTextField1.setFont(new java.awt.Font("Monospaced", 0, 12));
        jTextField1.setText("0000");
        jTextField1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField1ActionPerformed(evt);
            }
        });

        jTextField2.setFont(new java.awt.Font("Monospaced", 0, 12));
        jTextField2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jTextField2ActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jTextField2, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE))
            .addComponent(jScrollPane1)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 368, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jTextField1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jTextField2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
        );
    }// </editor-fold>

    private void jTextField1ActionPerformed(java.awt.event.ActionEvent evt) {
        // Enter in the address field scrolls the dump to the typed hex address and moves focus on.
        setStartAdress(Assembler.hex2int(jTextField1.getText()));
        jTextField1.transferFocus();
    }

    private void jTextField2ActionPerformed(java.awt.event.ActionEvent evt) {
        // Writing always starts at the address typed in the first field, not at startAdress.
        int adress = Assembler.hex2int(jTextField1.getText());

        String input = jTextField2.getText();
        if (input.isEmpty()) {
            return;
        }
        // Text starting with a quote is stored as raw characters. If the closing quote is missing,
        // one is added, so "AB becomes "AB" and 'A' and 'B' go to two addresses in a row.
        if (input.charAt(0) == '"' || input.charAt(0) == '\'') {
            if (input.charAt(input.length() - 1) != input.charAt(0)) {
                input += input.charAt(0);
            }
            for (int i = 1; i < input.length() - 1; i++) {
                Memory.instance().setByte(adress, input.charAt(i), true);
                adress++;
            }
        } else {
            // Otherwise each space-separated token is parsed as one hex byte, and each token uses
            // the next address.
            String[] hs = input.split(" ");
            for (String hex : hs) {
                Memory.instance().setByte(adress, Assembler.hex2int(hex), true);
                adress++;
            }
        }
        jTextField2.setText("");
        // The address field moves past the written bytes, so the next entry continues where this
        // one ended.
        jTextField1.setText(Assembler.int2hex(adress, 4));
    }

    // Variables declaration
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;
    private javax.swing.JTextField jTextField1;
    private javax.swing.JTextField jTextField2;
    // End of variables declaration

}
