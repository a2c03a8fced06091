/*
 * Shows a Result as a raw-data table with a one-row toolbar for adding computed columns and
 * opening sub-result panels. The constructor hands the Result to the parent list panel, stores it,
 * then builds the toolbar in initTools. That order matters because the formula field takes its
 * completion words from result.getAutoTextList(). A title plus a formula, committed by Enter in
 * the formula field or by the plus button, becomes one heading string passed to the table. The
 * sub-panel button asks the Result to add a new ResultRaw panel.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Implements KeyListener only so it can listen on the formula field, which is the one component it
 * is registered on.
 */
public class EditListPanelResult extends EditListPanel implements KeyListener{
   private JPanel toolbar;
    private JLabel equal;
    private JTextField label;
    private AutoTextField formula;
    private JButton bSelect1, bAddColumn, bSubResult, bColumns;
    /**
     * Kept as a Result, not the parent's generic list, because addsubResult and initTools call
     * Result-specific methods.
     */
    private Result result;
    
    public EditListPanelResult(Result result){
        this(result, true);
    }
    
    public EditListPanelResult(Result result, boolean popupAllowed){
        super(result, popupAllowed);
        // Must be assigned before initTools runs, since initTools reads result.getAutoTextList()
        // for the formula field.
        this.result = result;
        setPreferredSize(new java.awt.Dimension(750, 375));
        initTools();
        // With auto-resize off, each column keeps its own width instead of being squeezed to fit
        // the panel width.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setPopupActive(true); //enabled right-click popup
    }

    public void updateList() {}

    @Override
    public String getIcon() {
        return "data_table_mini";
    }

    @Override
    public String getTipLabel() {
        return "Raw data";
    }
    
    /**
     * Does nothing when result is null. Otherwise it builds a Property with the model's active
     * label as HEADING, an empty FILTER and the given MODE, and adds a ResultRaw panel built from
     * it to the Result. The toolbar button always passes mode 1.
     */
    public void addsubResult(int mode){
        if (result!=null){
            Property property = new Property();
            property.set("HEADING", result.getModel().getActiveLabel(true));
            property.set("FILTER", "");
            property.set("MODE",mode);
            result.addPanel(new ResultRaw(result,property));
        }
    }
    
    /**
     * Joins the title and the formula into one heading. For example, title "Area2" and formula
     * "AREA*2" give "Area2#AREA*2", and an empty title gives just "AREA*2". If both fields are
     * empty, nothing is added and nothing is cleared. After a heading is added, both fields are
     * emptied so that a second Enter does not add the same column again.
     */
    public void addHeading(){
        String heading="";
        heading+=label.getText();
        // The "#" separator is added only after a non-empty title. A title with an empty formula
        // therefore still yields a heading that ends in "#".
        heading+=(heading.length()>0?"#":"");
        heading+=formula.getText();
        if (heading.length()>0){
            this.table.addHeading(heading);
            label.setText("");
            formula.setText("");
        }

    }
    
    //Implementation of the KeyListener interface
    @Override
    public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            addHeading();
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    public final void initTools(){

        toolbar = getToolBarPanel();
        label = new JTextField();
        equal = new JLabel();
        // The formula field gets its completion words from the Result. The character array is
        // passed along with them, and its handling lies inside AutoTextField.
        formula = new AutoTextField(result.getAutoTextList(),new Character[]{' ',';','>','<','=', '&', '|', '+', '-', '*', '/', '#'});
        bSelect1 = new JButton();
        bAddColumn = new JButton();
        bSubResult = new JButton();
        bColumns = new JButton();

        label.setUI(new MicrobeJTextHintUI("Title"));
        formula.setUI(new MicrobeJTextHintUI("Formula"));
        bSelect1.setUI(new MicrobeJButtonUI());
        bAddColumn.setUI(new MicrobeJButtonUI());
        bSubResult.setUI(new MicrobeJButtonUI());
        bColumns.setUI(new MicrobeJButtonUI(false));

        label.setHorizontalAlignment(JTextField.LEFT);
        label.setText("");
        label.setFont(new java.awt.Font("Tahoma", 0, 10));

        equal.setText("=");
        equal.setFont(new java.awt.Font("Tahoma", 0, 10));

        formula.setHorizontalAlignment(JTextField.LEFT);
        formula.setText("");
        formula.setAutoscrolls(false);
        formula.setName("");
        formula.setFont(new java.awt.Font("Tahoma", 0, 10));
        // Only the formula field gets this listener, so pressing Enter in the title field does not
        // add a column.
        formula.addKeyListener(this);

        bAddColumn.setVisible(true);
        bAddColumn.setMargin(new java.awt.Insets(2, 2, 2, 2));
        bAddColumn.setIcon(iu.ducret.MicrobeJ.MJ.getIcon("plus"));
        bAddColumn.setToolTipText("Add a new Column");
        bAddColumn.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addHeading();
            }
        });
        
        bSubResult.setMargin(new java.awt.Insets(2, 2, 2, 2));
        bSubResult.setIcon(iu.ducret.MicrobeJ.MJ.getIcon("sub_panel_mini"));
        bSubResult.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addsubResult(1);
            }
        });
        
        bColumns.setMargin(new java.awt.Insets(2, 2, 2, 2));
        bColumns.setIcon(iu.ducret.MicrobeJ.MJ.getIcon("addColumn"));
        bColumns.setToolTipText("Columns");
        bColumns.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
            }
        });
        
        // All components sit in one row. The formula field is the only one whose maximum width is
        // Short.MAX_VALUE, so it takes up any extra width. The buttons are fixed at 20 or 22
        // pixels, and every component is 20 pixels high.
        GroupLayout layout = new GroupLayout(toolbar);
        toolbar.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(bColumns,GroupLayout.PREFERRED_SIZE,22,GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(label, GroupLayout.DEFAULT_SIZE,94,GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(equal,GroupLayout.DEFAULT_SIZE,5,GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(formula, GroupLayout.DEFAULT_SIZE,252,Short.MAX_VALUE)
                .addGap(2, 2, 2)
                .addComponent(bAddColumn, GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(bSubResult, GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)));
        
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(bColumns,GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)
                .addComponent(label, GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)
                .addComponent(equal, GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)
                .addComponent(formula, GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)
                .addComponent(bAddColumn, GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE)
                .addComponent(bSubResult, GroupLayout.PREFERRED_SIZE,20,GroupLayout.PREFERRED_SIZE));
    }
    
}
