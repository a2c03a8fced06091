/*
 * Builds the tool row for an EditList panel: numbered tool buttons on the left, then reset and
 * parameter buttons pushed to the right, plus a parameter window opened on demand. Tool buttons
 * are named with their 1-based index. Both clicks and keyboard shortcuts go to toolAction with
 * that index, and toolAction is empty here. The constructor builds the row with no tools, then
 * stores the list and asks it for a parameter panel; the parameter button is enabled only when a
 * panel is returned. A reset asks for confirmation when the table holds rows, then calls the
 * list's reset with MJ's loading state switched on around the call.
 */
package iu.ducret.MicrobeJ;

import ij.IJ;
import ij.gui.YesNoCancelDialog;

import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;

public class EditListPanelTool extends EditListPanel{
    
    public JPanel toolbar;
    public JButton[] buttons;
    public JButton buttonParameter, buttonReset;
    public JFrame parametersFrame;
    public ParameterPanel pParameters;
    public EditList listObject;
    /**
     * Keyboard keys matched by keyAction. Entry i belongs to buttons[i] and runs toolAction(i+1).
     */
    public String[] shortCut;
    
    public EditListPanelTool(EditList list){
        this(list, true);
    }
    
    /**
     * initTools runs before listObject is set, which is why the list is passed to it directly for
     * the reset mode count.
     */
    public EditListPanelTool(EditList list, boolean popupAllowed){
        super(list, popupAllowed);
        initTools(new EditTool[]{}, list);
        this.listObject=list;
        pParameters = this.listObject!=null?this.listObject.getParametersPanel(null):null;
        buttonParameter.setEnabled(pParameters!=null);
    }

    /**
     * The parameter panel is replaced only if one already existed. If the previous list had none,
     * pParameters stays null even when the new list offers one. Any open parameter window is
     * disposed because it shows the old panel.
     */
    @Override
    public void setList(EditList list){
        super.setList(list);
        this.listObject=list;
        if (pParameters!=null){
            pParameters = list!=null?list.getParametersPanel(null):null;
            if (parametersFrame!=null){
                parametersFrame.dispose();
                parametersFrame=null;
            }
        }
    }

    /**
     * Creates one button per tool, then the parameter button, then a reset button whose form
     * depends on the list's reset mode count, and lays them all out.
     */
    public final void initTools(EditTool[] tools, EditList list){
    
        ActionListener toolListener = new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                Object source = ae.getSource();
                if (source instanceof JButton) {
                    JButton button = (JButton) source;
                    // The name is parsed back into the index that was set below, so the first
                    // button reports 1.
                    toolAction(Integer.parseInt(button.getName()));
                }   
            }
        };
        
        int l = tools.length;
        buttons = new JButton[l];
        shortCut = new String[l];
        for (int i=0; i<l; i++){
            buttons[i] = new JButton();
            buttons[i].setVisible(true);
            buttons[i].setName(Integer.toString(i+1));
            // A tool without an icon still gets a button, but that button is disabled.
            if (tools[i].icon!=null) buttons[i].setIcon(tools[i].icon);
            else buttons[i].setEnabled(false);
            buttons[i].setToolTipText(tools[i].tip);
            buttons[i].addActionListener(toolListener);
            buttons[i].setUI(new MicrobeJButtonUI());
            shortCut[i] = tools[i].key;
        }

        buttonParameter = new JButton();
        buttonParameter.setIcon(MJ.getIcon("parameters_mini"));
        buttonParameter.addActionListener(new java.awt.event.ActionListener() {
            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openParameters();
            }
        });
        
        // A null list counts as 0 modes and gets the plain button. With more than one mode, the
        // button becomes a wheel-driven multi-button offering the two refresh entries, and its
        // action forwards the chosen mode to reset. Otherwise a plain click always resets with
        // mode 0.
        int resetModeCount = list!=null?list.getResetModeCount():0;
        if (resetModeCount>1){
            buttonParameter.setUI(new MicrobeJButtonUI());
            EditTool[] t = new EditTool[]{
                new EditTool(MJ.getIcon("refresh_small"),"Reset all the position", ""),
                new EditTool(MJ.getIcon("refresh_small_position"),"Reset the active position", "")
            };
            final JButton b = buttonReset = new JButton();
            buttonReset.addMouseWheelListener(new JButtonWheelListener(b, t){
                @Override
                public void action(int mode){
                    reset(mode);
                }
            });
            buttonReset.setUI(new MicrobeJMultiButtonUI());
        } else{
            buttonReset = new JButton();
            buttonReset.setIcon(MJ.getIcon("refresh_small"));
            buttonReset.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    reset(0);
                }
            });
        }

        toolbar = getToolBarPanel();
        GroupLayout layout = new GroupLayout(toolbar);
        toolbar.setLayout(layout);

        GroupLayout.SequentialGroup gSeq = layout.createSequentialGroup();
        GroupLayout.ParallelGroup gPar = layout.createParallelGroup(GroupLayout.Alignment.LEADING);

        for (int i=0; i<l; i++){
            gSeq.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
            gSeq.addGap(2, 2, 2);
            gPar.addComponent(buttons[i], GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        }
        // This stretchable gap pushes the reset and parameter buttons to the right end of the row.
        gSeq.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE);
        gSeq.addComponent(buttonReset, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        gSeq.addGap(2, 2, 2);
        gSeq.addComponent(buttonParameter, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        gPar.addComponent(buttonReset, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        gPar.addComponent(buttonParameter, GroupLayout.PREFERRED_SIZE, 22, GroupLayout.PREFERRED_SIZE);
        
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(gSeq)
        );
        // One parallel group for the vertical axis keeps every button on a single 22-pixel row.
        layout.setVerticalGroup(gPar);
    }
    
    @Override
    public void addItem(){

    }

    /**
     * Takes a 0-based index, unlike toolAction, which is 1-based. Returns null when the index is
     * out of range or no buttons exist.
     */
    public JButton getTool(int index){
        if (buttons!=null && index>=0 && index<buttons.length) return buttons[index];
        else return null;
    }

    public void setToolActive(int index, boolean active){
        if (buttons!=null && index>=0 && index<buttons.length) buttons[index].setEnabled(active);
    }

    @Override
    public void setImage(ImPlus imp){
        super.setImage(imp);
        if (imp!=null && pParameters!=null) pParameters.setImage(imp);
    }
    
    @Override
    public void setCalibration(ImCalibration cal){
        super.setCalibration(cal);
        if (pParameters!=null) pParameters.setCalibration(cal);
    }

    @Override
    public void updateTools(int mode){
        super.updateTools(mode);
    }

    @Override
    public void close(){
        super.close();
        if (pParameters!=null) pParameters.close();
        if (parametersFrame!=null) parametersFrame.dispose();
    }

    public boolean isParameterActive(){
        return parametersFrame!=null && parametersFrame.isShowing();
    }

    public void setParameters(Property properties){
        if (pParameters!=null){
            pParameters.setParameters(properties);
            pParameters.setEnabled(true);
        }
    }

    public void openParameters(){
        // A new frame is made only when none is showing, so repeated clicks do not stack windows.
        // The instanceof check guards the JPanel cast below.
        if (pParameters!=null && pParameters instanceof JPanel && (parametersFrame==null || !parametersFrame.isShowing())){
            parametersFrame = new JFrame();
            parametersFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            pParameters.setEnabled(true);
            JPanel panel = (JPanel) pParameters;
            parametersFrame.getContentPane().add(panel);
            parametersFrame.pack();
            parametersFrame.setTitle("Parameters");
            parametersFrame.setResizable(false);
            parametersFrame.setIconImage(MJ.getIcon("icone").getImage());
            parametersFrame.setVisible(true);
            // Deactivation and closing both push the panel's state back to the list. Closing also
            // closes the panel itself.
            parametersFrame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowDeactivated(WindowEvent e) {
                    if (listObject!=null) listObject.updateParametersPanel();
                }
                
                @Override
                public void windowClosing(WindowEvent e) {
                    if (listObject!=null) listObject.updateParametersPanel();
                    pParameters.close();
                }
            });
        }
    }

    public void reset(){
        reset(0);
    }

    /**
     * Reset runs without asking when the table is empty. When rows exist, it runs only if the user
     * presses Yes. In both cases the loading state is switched on before the list's reset and off
     * after it.
     */
    public void reset(int mode){
        if (table.getRowCount()>0){
            if (new YesNoCancelDialog(IJ.getInstance(), "Detection", "Are you sure you want to re-detect these Particles?").yesPressed()){
                MJ.loadingState(true);
                listObject.reset(mode);
                MJ.loadingState(false);
            }
        } else{
            MJ.loadingState(true);
            listObject.reset(mode);
            MJ.loadingState(false);
        }
    }

    /**
     * The first matching shortcut wins. Null or empty shortcuts never match, and i+1 matches the
     * 1-based button names.
     */
    @Override
    public void keyAction(String key){
        for (int i=0; i<shortCut.length; i++){
            if (shortCut[i]!=null && shortCut[i].length()>0 && shortCut[i].equals(key)){
                toolAction(i+1);
                return;
            }
        }
    }

	@Override
	public void handleOverlayEvent(OverlaySelectionEvent evt){
		
	}

    /**
     * Receives the 1-based index from button clicks and shortcuts. The body is empty here.
     */
    public void toolAction(int index){}
    
}
