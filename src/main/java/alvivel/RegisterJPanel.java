/*
 * Shows the register values held by the shared Memory singleton as hex text fields and lets the
 * user edit them. The panel registers itself as an Observer of Memory.instance(). A notification
 * whose argument is a negative Integer queues one UpdateRequest on the Swing event queue, and
 * update() then copies A, F, B, C, D, E, H, L, SP, PC, IX and the flag string into the fields.
 * Pressing Enter in an editable field parses its hex text with Assembler.hex2int, writes the value
 * into the matching Memory register and moves focus on. initComponents builds the fields and must
 * run before update() writes into them.
 */
package alvivel;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class RegisterJPanel extends JPanel implements Observer,AlvivelPanel
{
  /**
   * Runnable that the observer callback hands to EventQueue.invokeLater. Its done flag tells
   * whether a queued refresh is still pending, so bursts of notifications queue at most one
   * refresh at a time.
   */
  private UpdateRequest updateRequest;
  /**
   * Order matters. The fields are created first, then the request object, then the observer is
   * registered, and last the fields are filled. A notification that arrives right after
   * addObserver therefore finds updateRequest already set.
   */
  public RegisterJPanel()
  {
    // JPanel's default constructor installs a FlowLayout, which initComponents later replaces with
    // a GroupLayout.
    super();
    // Every text field is created here. update() calls setText on them, so it must not run before
    // this line.
    initComponents();
    // The request is bound to this panel, so running it can refer back to the panel.
    updateRequest=new UpdateRequest(this);
    // From this point Memory notifications arrive through update(Observable,Object).
    Memory.instance().addObserver(this);
    // Fills the fields once with the current register values, replacing the "--" and "----"
    // placeholders without waiting for the first notification.
    update();
  }
  /**
   * Filters Memory notifications and coalesces them into at most one pending refresh on the event
   * dispatch thread. synchronized makes the isDone check and the setDone(false) a single step for
   * concurrent callers, so two callers cannot both queue a request.
   */
  @Override
  public synchronized void update(Observable o,Object arg)
  {
    // Component.isVisible reports only this panel's own visibility flag. While the flag is false,
    // notifications are dropped, and the fields keep their old text until a later negative
    // notification or a direct update() call.
    if(!isVisible()) return;
    // Notifications from any other Observable are ignored, even though the signature accepts them.
    if(!(o instanceof Memory)) return;
    // A null argument also fails this instanceof test and returns here.
    if(!(arg instanceof Integer)) return;
    // Unboxes the Integer. It cannot be null at this point because the instanceof check above
    // rejected null.
    int reg=((Integer)arg);
    // Only negative values pass. For example, arg -1 continues to the refresh, while arg 0 or arg
    // 4660 returns here.
    if(reg>=0) return;//auf andere reagieren wir nicht
    // If a request is already queued and not yet done, this notification adds nothing. The pending
    // refresh will read the newest Memory values when it runs anyway.
    if(updateRequest.isDone())
    {
      // The flag is cleared before queueing, so a second notification that arrives before the
      // runnable executes sees it as pending and skips.
      updateRequest.setDone(false);
      // Defers the refresh to the Swing event dispatch thread, where changing text fields belongs,
      // instead of running it on the notifying thread.
      EventQueue.invokeLater(updateRequest);
    }
  }
  /**
   * Reads every register from Memory.instance() and writes it as hex text. 8-bit registers use 2
   * digits and SP, PC and IX use 4, matching the two-character and four-character placeholders set
   * in initComponents.
   */
  @Override
  public void update()
  {
    // The second argument to int2hex is the digit count: 2 for the single-byte registers A through
    // L.
    ATextField.setText(Assembler.int2hex(Memory.instance().getA(),2));
    FTextField.setText(Assembler.int2hex(Memory.instance().getF(),2));
    // The flags are shown through Memory's own flagString rather than as hex. The flags field is
    // read-only.
    FlagsTextField.setText(Memory.instance().flagString());
    BTextField.setText(Assembler.int2hex(Memory.instance().getB(),2));
    CTextField.setText(Assembler.int2hex(Memory.instance().getC(),2));
    DTextField.setText(Assembler.int2hex(Memory.instance().getD(),2));
    ETextField.setText(Assembler.int2hex(Memory.instance().getE(),2));
    HTextField.setText(Assembler.int2hex(Memory.instance().getH(),2));
    LTextField.setText(Assembler.int2hex(Memory.instance().getL(),2));
    // SP, PC and IX are shown with 4 digits because they hold 16-bit values.
    SPTextField.setText(Assembler.int2hex(Memory.instance().getSP(),4));
    PCTextField.setText(Assembler.int2hex(Memory.instance().getPC(),4));
    IXTextField.setText(Assembler.int2hex(Memory.instance().getIX(),4));
  }
  
    /**
     * Builds every sub-panel, text field, listener and layout. The visible row, left to right, is
     * AF, BC, DE, HL, IX, PC, SP and Flags. Each pair panel places its two fields side by side
     * with a related gap and aligns them on the text baseline. This method runs once, from the
     * constructor, before the panel is registered with Memory.
     */
    @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">                          
  private void initComponents()
  {

    jPanel5 = new JPanel();
    jTextField9 = new JTextField();
    jTextField10 = new JTextField();
    jPanel1 = new JPanel();
    ATextField = new JTextField();
    FTextField = new JTextField();
    jPanel2 = new JPanel();
    BTextField = new JTextField();
    CTextField = new JTextField();
    jPanel3 = new JPanel();
    DTextField = new JTextField();
    ETextField = new JTextField();
    jPanel4 = new JPanel();
    HTextField = new JTextField();
    LTextField = new JTextField();
    jPanel6 = new JPanel();
    PCTextField = new JTextField();
    jPanel7 = new JPanel();
    SPTextField = new JTextField();
    jPanel8 = new JPanel();
    FlagsTextField = new JTextField();
    jPanel9 = new JPanel();
    IXTextField = new JTextField();

    jPanel5.setBorder(BorderFactory.createTitledBorder("AF"));

    jTextField9.setText("FF");

    jTextField10.setText("FF");

    GroupLayout jPanel5Layout = new GroupLayout(jPanel5);
    jPanel5.setLayout(jPanel5Layout);
    jPanel5Layout.setHorizontalGroup(
      jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel5Layout.createSequentialGroup()
        .addComponent(jTextField9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jTextField10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    jPanel5Layout.setVerticalGroup(
      jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(jTextField9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(jTextField10, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );

    // Titled border that groups the A and F fields as the AF pair.
    jPanel1.setBorder(BorderFactory.createTitledBorder("AF"));
    jPanel1.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        jPanel1FocusLost(evt);
      }
    });

    // Font style 0 is Font.PLAIN, at size 12. A monospaced face keeps hex digits in equal-width
    // columns across all fields.
    ATextField.setFont(new Font("Monospaced", 0, 12));
    // Placeholder shown until update() writes the real value. Two dashes reserve the width of a
    // two-digit byte.
    ATextField.setText("--");
    // An ActionEvent fires when the user presses Enter in the field. It routes to
    // ATextFieldActionPerformed, which commits the typed value to Memory.
    ATextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        ATextFieldActionPerformed(evt);
      }
    });
    ATextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        ATextFieldFocusLost(evt);
      }
    });

    FTextField.setFont(new Font("Monospaced", 0, 12));
    FTextField.setText("--");
    FTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        FTextFieldActionPerformed(evt);
      }
    });
    FTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        FTextFieldFocusLost(evt);
      }
    });

    GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
    jPanel1.setLayout(jPanel1Layout);
    jPanel1Layout.setHorizontalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createSequentialGroup()
        .addComponent(ATextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(FTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    jPanel1Layout.setVerticalGroup(
      jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(ATextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(FTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );

    // Same structure as AF: B on the left and C on the right under a "BC" title.
    jPanel2.setBorder(BorderFactory.createTitledBorder("BC"));

    BTextField.setFont(new Font("Monospaced", 0, 12));
    BTextField.setText("--");
    BTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        BTextFieldActionPerformed(evt);
      }
    });
    BTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        BTextFieldFocusLost(evt);
      }
    });

    CTextField.setFont(new Font("Monospaced", 0, 12));
    CTextField.setText("--");
    CTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        CTextFieldActionPerformed(evt);
      }
    });
    CTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        CTextFieldFocusLost(evt);
      }
    });

    GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
    jPanel2.setLayout(jPanel2Layout);
    jPanel2Layout.setHorizontalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createSequentialGroup()
        .addComponent(BTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(CTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    jPanel2Layout.setVerticalGroup(
      jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(BTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(CTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );

    // D and E pair, built the same way as the other register pairs.
    jPanel3.setBorder(BorderFactory.createTitledBorder("DE"));

    DTextField.setFont(new Font("Monospaced", 0, 12));
    DTextField.setText("--");
    DTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        DTextFieldActionPerformed(evt);
      }
    });
    DTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        DTextFieldFocusLost(evt);
      }
    });

    ETextField.setFont(new Font("Monospaced", 0, 12));
    ETextField.setText("--");
    ETextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        ETextFieldActionPerformed(evt);
      }
    });
    ETextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        ETextFieldFocusLost(evt);
      }
    });

    GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
    jPanel3.setLayout(jPanel3Layout);
    jPanel3Layout.setHorizontalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel3Layout.createSequentialGroup()
        .addComponent(DTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(ETextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    jPanel3Layout.setVerticalGroup(
      jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(DTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(ETextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );

    // H and L pair, built the same way as the other register pairs.
    jPanel4.setBorder(BorderFactory.createTitledBorder("HL"));

    HTextField.setFont(new Font("Monospaced", 0, 12));
    HTextField.setText("--");
    HTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        HTextFieldActionPerformed(evt);
      }
    });
    HTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        HTextFieldFocusLost(evt);
      }
    });

    LTextField.setFont(new Font("Monospaced", 0, 12));
    LTextField.setText("--");
    LTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        LTextFieldActionPerformed(evt);
      }
    });
    LTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        LTextFieldFocusLost(evt);
      }
    });

    GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
    jPanel4.setLayout(jPanel4Layout);
    jPanel4Layout.setHorizontalGroup(
      jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel4Layout.createSequentialGroup()
        .addComponent(HTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(LTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    jPanel4Layout.setVerticalGroup(
      jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
        .addComponent(HTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addComponent(LTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );

    // The PC title is drawn in pure red, RGB 255,0,0. Passing null for the border and font keeps
    // the look-and-feel defaults for those.
    jPanel6.setBorder(BorderFactory.createTitledBorder(null, "PC", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(255, 0, 0)));

    PCTextField.setFont(new Font("Monospaced", 0, 12));
    // Four dashes reserve the width of a four-digit 16-bit value.
    PCTextField.setText("----");
    PCTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        PCTextFieldActionPerformed(evt);
      }
    });
    PCTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        PCTextFieldFocusLost(evt);
      }
    });

    GroupLayout jPanel6Layout = new GroupLayout(jPanel6);
    jPanel6.setLayout(jPanel6Layout);
    // A single field inside the panel, so one parallel group per axis is enough, with the field
    // pinned to its preferred size.
    jPanel6Layout.setHorizontalGroup(
      jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(PCTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );
    jPanel6Layout.setVerticalGroup(
      jPanel6Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(PCTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );

    // The SP title is drawn in green, RGB 7,136,0, so it stands out from PC.
    jPanel7.setBorder(BorderFactory.createTitledBorder(null, "SP", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, new Color(7, 136, 0)));

    SPTextField.setFont(new Font("Monospaced", 0, 12));
    SPTextField.setText("----");
    SPTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        SPTextFieldActionPerformed(evt);
      }
    });
    SPTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        SPTextFieldFocusLost(evt);
      }
    });

    GroupLayout jPanel7Layout = new GroupLayout(jPanel7);
    jPanel7.setLayout(jPanel7Layout);
    jPanel7Layout.setHorizontalGroup(
      jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(SPTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );
    jPanel7Layout.setVerticalGroup(
      jPanel7Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(SPTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );

    // Flags panel. Its field has no action listener, so the flags cannot be edited here directly.
    jPanel8.setBorder(BorderFactory.createTitledBorder("Flags"));

    // Read-only, so Enter cannot commit anything. The field is only written by update() through
    // flagString.
    FlagsTextField.setEditable(false);
    FlagsTextField.setFont(new Font("Monospaced", 0, 12));
    // Eight dashes reserve space for the flag string before the first update().
    FlagsTextField.setText("--------");

    GroupLayout jPanel8Layout = new GroupLayout(jPanel8);
    jPanel8.setLayout(jPanel8Layout);
    jPanel8Layout.setHorizontalGroup(
      jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(FlagsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );
    jPanel8Layout.setVerticalGroup(
      jPanel8Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(FlagsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );

    // The IX title takes the look-and-feel's own TitledBorder.titleColor, so it matches the other
    // untinted titles.
    jPanel9.setBorder(BorderFactory.createTitledBorder(null, "IX", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, UIManager.getDefaults().getColor("TitledBorder.titleColor")));

    IXTextField.setFont(new Font("Monospaced", 0, 12));
    IXTextField.setText("----");
    IXTextField.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt)  {
        IXTextFieldActionPerformed(evt);
      }
    });
    IXTextField.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent evt)  {
        IXTextFieldFocusLost(evt);
      }
    });

    GroupLayout jPanel9Layout = new GroupLayout(jPanel9);
    jPanel9.setLayout(jPanel9Layout);
    jPanel9Layout.setHorizontalGroup(
      jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(IXTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    );
    // Unlike the other single-field panels, the IX field is added vertically with its own size
    // limits instead of being pinned to its preferred height.
    jPanel9Layout.setVerticalGroup(
      jPanel9Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(IXTextField)
    );

    // Lays the sub-panels out on this panel itself, replacing the FlowLayout from the constructor.
    GroupLayout layout = new GroupLayout(this);
    setLayout(layout);
    // One horizontal sequence with related gaps. IX is placed between HL and PC, even though
    // jPanel9 is declared after jPanel8.
    layout.setHorizontalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addGroup(layout.createSequentialGroup()
        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel9, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
    );
    // Vertically, jPanel9 (IX) may stretch from its default size up to Short.MAX_VALUE across the
    // full height. The other panels stay at their preferred height at the top, because the
    // trailing gap of 0 to Short.MAX_VALUE absorbs any extra space below them.
    layout.setVerticalGroup(
      layout.createParallelGroup(GroupLayout.Alignment.LEADING)
      .addComponent(jPanel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
      .addGroup(layout.createSequentialGroup()
        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
          .addComponent(jPanel7, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jPanel2, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jPanel4, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jPanel6, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
          .addComponent(jPanel8, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        .addGap(0, 0, Short.MAX_VALUE))
    );
  }// </editor-fold>                        

  /**
   * Enter in the A field parses the text as hex with Assembler.hex2int and stores it through
   * Memory.setA. The field text is not reformatted here. It changes only when update() runs again.
   */
  private void ATextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    Memory.instance().setA(Assembler.hex2int(ATextField.getText()));
    // Moves keyboard focus to the next component in the focus traversal order, so the user can go
    // straight on to the next register after pressing Enter.
    ATextField.transferFocus();
  }                                          

  private void FTextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    // F is written directly, like any other byte register. The read-only flags field shows the
    // effect only after update() runs again.
    Memory.instance().setF(Assembler.hex2int(FTextField.getText()));
    FTextField.transferFocus();
  }                                          

  private void BTextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    // Same commit path as A: parse hex, store in Memory, then move focus on.
    Memory.instance().setB(Assembler.hex2int(BTextField.getText()));
    BTextField.transferFocus();
  }                                          

  private void CTextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    Memory.instance().setC(Assembler.hex2int(CTextField.getText()));
    CTextField.transferFocus();
  }                                          

  private void DTextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    Memory.instance().setD(Assembler.hex2int(DTextField.getText()));
    DTextField.transferFocus();
  }                                          

  private void ETextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    Memory.instance().setE(Assembler.hex2int(ETextField.getText()));
    ETextField.transferFocus();
  }                                          

  private void HTextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    Memory.instance().setH(Assembler.hex2int(HTextField.getText()));
    HTextField.transferFocus();
  }                                          

  private void LTextFieldActionPerformed(ActionEvent evt)                                           
  {                                               
    Memory.instance().setL(Assembler.hex2int(LTextField.getText()));
    LTextField.transferFocus();
  }                                          

  /**
   * Enter in the SP field stores the parsed 16-bit value through Memory.setSP. The display is
   * written back with 4 digits by update().
   */
  private void SPTextFieldActionPerformed(ActionEvent evt)                                            
  {                                                
    // The whole text of the field is handed to hex2int. Whatever range checking applies happens
    // there or in Memory.setSP, not in this panel.
    Memory.instance().setSP(Assembler.hex2int(SPTextField.getText()));
    SPTextField.transferFocus();
  }                                           

  private void ATextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void FTextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void BTextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void CTextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void DTextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void ETextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void HTextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void LTextFieldFocusLost(FocusEvent evt)                                     
  {                                               
  }                                    

  private void SPTextFieldFocusLost(FocusEvent evt)                                      
  {                                                
  }                                     

  private void PCTextFieldFocusLost(FocusEvent evt)                                      
  {                                                
  }                                     

  /**
   * Enter in the PC field parses the hex text and stores it as the new PC through Memory.setPC,
   * then moves focus on.
   */
  private void PCTextFieldActionPerformed(ActionEvent evt)                                            
  {                                                
    Memory.instance().setPC(Assembler.hex2int(PCTextField.getText()));
    PCTextField.transferFocus();
  }                                           

  /**
   * Enter in the IX field parses the hex text and stores it through Memory.setIX. The field is
   * shown with 4 digits by update().
   */
  private void IXTextFieldActionPerformed(ActionEvent evt)                                            
  {                                                
    Memory.instance().setIX(Assembler.hex2int(IXTextField.getText()));
    IXTextField.transferFocus();
  }                                           

  private void IXTextFieldFocusLost(FocusEvent evt)                                      
  {                                                
  }                                     

  private void jPanel1FocusLost(FocusEvent evt)                                  
  {                                             
  }                                 


  // Variables declaration - do not modify                     
  private JTextField ATextField;
  /**
   * Each register field is written by update() and read back only by its own ActionPerformed
   * handler.
   */
  private JTextField BTextField;
  private JTextField CTextField;
  private JTextField DTextField;
  private JTextField ETextField;
  private JTextField FTextField;
  /**
   * Display-only field for Memory.flagString(). It is set non-editable in initComponents.
   */
  private JTextField FlagsTextField;
  private JTextField HTextField;
  /**
   * 16-bit IX value field, placed in jPanel9 with its own vertical sizing.
   */
  private JTextField IXTextField;
  private JTextField LTextField;
  /**
   * 16-bit PC field, inside the red-titled jPanel6.
   */
  private JTextField PCTextField;
  /**
   * 16-bit SP field, inside the green-titled jPanel7.
   */
  private JTextField SPTextField;
  /**
   * Holds the AF pair and is the first panel in the horizontal row.
   */
  private JPanel jPanel1;
  private JPanel jPanel2;
  private JPanel jPanel3;
  private JPanel jPanel4;
  private JPanel jPanel5;
  /**
   * Panel titled PC that holds PCTextField.
   */
  private JPanel jPanel6;
  private JPanel jPanel7;
  /**
   * Panel titled Flags that holds the read-only FlagsTextField. It is last in the horizontal row.
   */
  private JPanel jPanel8;
  /**
   * Panel titled IX. It is the only sub-panel allowed to stretch vertically in the outer layout.
   */
  private JPanel jPanel9;
  private JTextField jTextField10;
  private JTextField jTextField9;
  // End of variables declaration                   
  
}
