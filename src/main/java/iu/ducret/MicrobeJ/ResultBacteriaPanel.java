/*
 * Localization graph panel that rewrites the axis parameters of the base graph panel according to
 * the selected chart type. Each cell chart id maps its axes to a field of the parent's location,
 * chosen by index into AssociationLocationValue.LABELS; other ids keep the superclass parameters
 * unchanged.
 */
package iu.ducret.MicrobeJ;

public class ResultBacteriaPanel extends ResultGraphPanel {

	public ResultBacteriaPanel(Result result, boolean iscell) {
		super(result, iscell, 1);
		setPanelAxisVisible(false);
	}

	@Override
	public Property getParameters() {
		return getParameters(new Property());
	}

	@Override
	public Property getParameters(Property prop) {
		Property p = super.getParameters(prop);
		String chartId = getChartId();
		if ("XYCellPlot".equals(chartId)) {
			String location = "PARENT.location." + AssociationLocationValue.LABELS[2];
			// The axes are swapped here: the location's y goes on the X axis and its x on the Y
			// axis.
			p.set("X_AXIS", location + ".y");
			p.set("Y_AXIS", location + ".x");
		} else if ("CellHistogram".equals(chartId)) {
			String location = "PARENT.location." + AssociationLocationValue.LABELS[2];
			p.set("Y_AXIS", location + ".x");
		} else if ("XYCellSizePlot".equals(chartId)) {
			String location = "PARENT.location." + AssociationLocationValue.LABELS[1];
			p.set("X_AXIS", "PARENT.location.length");
			p.set("Y_AXIS", location + ".x");
		} else if ("XYCellPolarPlot".equals(chartId) || "XYCellDensityPlot".equals(chartId) || "XYCellHeatMapPlot".equals(chartId)) {
			p.set("X_AXIS", "PARENT.location." + AssociationLocationValue.LABELS[3]);
			p.set("Y_AXIS", "PARENT");
		}
		return p;
	}

	// GUI
	@Override
	public String getIcon() {
		return "bacteria_mini";
	}

	@Override
	public String getTipLabel() {
		return "Subcellular Localization";
	}

	@Override
	public void updatePanel(ResultModel resultModel) {
		super.updatePanel(resultModel);
		setShapeActive(resultModel.isAssociationPolygonActive());
	}

	public boolean isPanelActive(ResultModel resultModel) {
		// The panel is available only when the model has an association active; a null model
		// yields false.
		return resultModel != null && resultModel.isAssociationActive();
	}
}
