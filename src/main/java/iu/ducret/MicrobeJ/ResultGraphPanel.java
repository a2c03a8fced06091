package iu.ducret.MicrobeJ;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel of the Result window that draws one chart of the result's rows: a toolbar with the chart
 * type, the rows to draw (with level 1, one of the sub-results, e.g. the spots of the cells), the
 * axes (X_AXIS, Y_AXIS: headings of those rows) and the series heading, and below it the chart
 * made by ResultChart in a ResultChartPanel. getParameters gathers the choices; a subclass may
 * set the axes itself from the chart id and hide the axis choices (setPanelAxisVisible(false)).
 * iscell offers the charts drawn on the mean shape of the parent cells as well.
 */
public class ResultGraphPanel extends PanelTree {

    private final Result result;
    private final int level;
    private final String[] chartIds;
    private final JComboBox chartCombo = new JComboBox();
    private final JComboBox dataCombo = new JComboBox();
    private final JComboBox xCombo = new JComboBox();
    private final JComboBox yCombo = new JComboBox();
    private final JComboBox seriesCombo = new JComboBox();
    private final JPanel axisPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final JPanel dataPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
    private final JPanel chartArea = new JPanel(new BorderLayout());
    private ResultChart resultChart;
    private String lut = ResultChart.LUTS[0];
    private int bin;
    private boolean inverted;
    private boolean shapeActive;
    private boolean updating;
    private static final long serialVersionUID = 1L;

    /**
     * @param result the result of the window
     * @param iscell the rows' parents are cells with a shape: the shape charts are offered too
     * @param level 0 draws the rows of the result, 1 those of one of its sub-results
     */
    public ResultGraphPanel(Result result, boolean iscell, int level) {
        this.result = result;
        this.level = level;
        // the last three cell charts are drawn on the mean shape of the parent cells
        int n = iscell ? ResultChart.CELL_CHART_ID.length : 3;
        chartIds = new String[n];
        String[] names = new String[n];
        for (int i = 0; i < n; i++) {
            chartIds[i] = ResultChart.CELL_CHART_ID[i];
            names[i] = ResultChart.CELL_CHART_NAME[i];
        }
        chartCombo.setModel(new DefaultComboBoxModel(names));
        initComponents();
        updateData();
        updateChart();
    }

    private void initComponents() {
        setLayout(new BorderLayout());
        JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        toolbar.add(newLabel("Chart"));
        toolbar.add(chartCombo);
        dataPanel.add(newLabel("Data"));
        dataPanel.add(dataCombo);
        dataPanel.setVisible(level > 0);
        toolbar.add(dataPanel);
        axisPanel.add(newLabel("X"));
        axisPanel.add(xCombo);
        axisPanel.add(newLabel("Y"));
        axisPanel.add(yCombo);
        toolbar.add(axisPanel);
        toolbar.add(newLabel("Series"));
        toolbar.add(seriesCombo);
        for (JComboBox c : new JComboBox[]{chartCombo, dataCombo, xCombo, yCombo, seriesCombo}) {
            c.setFont(new Font("Tahoma", 0, 10));
        }
        ActionListener redraw = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!updating) {
                    if (e.getSource() == dataCombo) {
                        updateHeadings();
                    }
                    updateChart();
                }
            }
        };
        for (JComboBox c : new JComboBox[]{chartCombo, dataCombo, xCombo, yCombo, seriesCombo}) {
            c.addActionListener(redraw);
        }
        add(toolbar, BorderLayout.NORTH);
        add(chartArea, BorderLayout.CENTER);
    }

    private static JLabel newLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("Tahoma", 0, 10));
        return label;
    }

    /**
     * Fills the data choice (level 1: the sub-results, the first one with rows associated with a
     * parent chosen first; the result itself when it has none) and the heading choices.
     */
    private void updateData() {
        updating = true;
        ArrayList<String> names = new ArrayList<String>();
        String associated = null;
        if (level > 0) {
            for (Result r : result.getSubResults()) {
                names.add(r.getName());
                if (associated == null && r.getModel().isAssociationActive()) {
                    associated = r.getName();
                }
            }
        }
        if (names.isEmpty()) {
            names.add(result.getName());
        }
        String selected = getComboBoxSelectedItem(dataCombo);
        dataCombo.setModel(new DefaultComboBoxModel(names.toArray(new String[0])));
        setComboBoxSelectedIndex(dataCombo, selected.isEmpty() && associated != null ? associated : selected);
        updating = false;
        updateHeadings();
    }

    private void updateHeadings() {
        updating = true;
        ArrayList<String> labels = new ArrayList<String>();
        labels.add(getItem(""));
        for (Heading h : getDataResult().getHeadings()) {
            labels.add(h.getLabel());
        }
        String[] items = labels.toArray(new String[0]);
        setComboBoxModel(xCombo, new DefaultComboBoxModel(items));
        setComboBoxModel(yCombo, new DefaultComboBoxModel(items));
        setComboBoxModel(seriesCombo, new DefaultComboBoxModel(items));
        updating = false;
    }

    /**
     * The result whose rows are drawn.
     */
    public Result getDataResult() {
        Result r = level > 0 ? result.getSubResult(getComboBoxSelectedItem(dataCombo)) : null;
        return r != null ? r : result;
    }

    public String getChartId() {
        int i = chartCombo.getSelectedIndex();
        return i >= 0 ? chartIds[i] : "";
    }

    public void setChartId(String id) {
        for (int i = 0; i < chartIds.length; i++) {
            if (chartIds[i].equals(id)) {
                chartCombo.setSelectedIndex(i);
            }
        }
    }

    public Property getParameters() {
        return getParameters(new Property());
    }

    /**
     * Puts the choices into prop and returns it: CHART (the chart id), X_AXIS, Y_AXIS and SERIE
     * (heading labels, "" for none).
     */
    public Property getParameters(Property prop) {
        prop.set("CHART", getChartId());
        prop.set("X_AXIS", getComboBoxLabel(xCombo));
        prop.set("Y_AXIS", getComboBoxLabel(yCombo));
        prop.set("SERIE", getComboBoxLabel(seriesCombo));
        return prop;
    }

    public void setPanelAxisVisible(boolean visible) {
        axisPanel.setVisible(visible);
    }

    /**
     * Whether the spots are drawn with their outlines (redraws on a change).
     */
    public void setShapeActive(boolean active) {
        if (shapeActive != active) {
            shapeActive = active;
            updateChart();
        }
    }

    public ResultChart getResultChart() {
        return resultChart;
    }

    /**
     * Draws the chart of the current parameters: the data of X_AXIS and Y_AXIS (Y_AXIS alone
     * for the histogram) split by SERIE. A colour scale keeps the LUT, steps and inversion last
     * chosen on one.
     */
    public void updateChart() {
        Property p = getParameters();
        String id = p.getS("CHART", "");
        String[] headings = "CellHistogram".equals(id) ? new String[]{p.getS("Y_AXIS", "")}
                : new String[]{p.getS("X_AXIS", ""), p.getS("Y_AXIS", "")};
        Result r = getDataResult();
        ResultData data = r.getModel().getResultData(headings, p.getS("SERIE", ""), "", "");
        ScaleAxis previous = resultChart != null ? resultChart.getScaleAxis() : null;
        if (previous != null) {
            lut = previous.getLut();
            bin = previous.getBin();
            inverted = previous.isLutInverted();
        }
        resultChart = ResultChart.build(id, data, lut, bin, inverted, shapeActive);
        chartArea.removeAll();
        if (resultChart != null) {
            resultChart.setResultModel(result.getModel());
            chartArea.add(new ResultChartPanel(resultChart, resultChart.getChart(), true), BorderLayout.CENTER);
        }
        chartArea.revalidate();
        chartArea.repaint();
    }

    /**
     * Enables the toolbar button, then refreshes the choices and the chart from the result.
     */
    @Override
    public void updatePanel(ResultModel resultModel) {
        super.updatePanel(resultModel);
        updateData();
        updateChart();
    }
}
