/*
 * Wraps a JFreeChart chart in a Swing panel tied to a ResultChart, with its own popup menu. Both
 * constructors set the fields and then call setResultChart. That call registers the panel and the
 * ResultChart's mouse and component listeners, applies the zoom flag and builds the menu. Menu
 * actions go first to ResultChart.menuActionPerformed and fall back to ChartPanel's own handling
 * when it returns false or no ResultChart is set.
 */
package iu.ducret.MicrobeJ;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Serializable;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;

public class ResultChartPanel extends ChartPanel implements ActionListener, Serializable {

	private final ResultChart resultChart;
	private final JFreeChart chart;
	private final boolean zoomable;
	private static final long serialVersionUID = 1L;

	public ResultChartPanel(ResultChart resultChart, JFreeChart chart, boolean zoomable) {
		super(chart);
		this.resultChart = resultChart;
		this.chart = chart;
		this.zoomable = zoomable;
		setResultChart();
	}

	public ResultChartPanel(ResultChart resultChart, JFreeChart chart, boolean zoomable, int width, int height) {
		// Preferred size is 50 pixels less than requested, and the chart is drawn unscaled between
		// 200x200 and 70 pixels less than requested; for width 600 that is 550 preferred and 530
		// maximum drawing width.
		super(chart, width - 50, height - 50, 200, 200, width - 70, height - 70, false, true, true, true, true, true);
		this.resultChart = resultChart;
		this.chart = chart;
		this.zoomable = zoomable;
		setResultChart();
	}

	public final void setResultChart() {
		if (resultChart != null) {
			resultChart.addChartPanel(this);
			addChartMouseListener(resultChart);
			addComponentListener(resultChart);
		}
		setDomainZoomable(zoomable);
		setRangeZoomable(zoomable);
		setMenu();
	}

	public void setMenu() {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem mi;
		mi = new JMenuItem("Copy          ", MJ.getIcon("clipboard_mini"));
		mi.setActionCommand("COPY");
		mi.addActionListener(this);
		menu.add(mi);
		mi = new JMenuItem("Save as       ", MJ.getIcon("file_mini"));
		mi.setActionCommand("SAVE_AS");
		mi.addActionListener(this);
		menu.add(mi);
		if (resultChart != null)
			menu.add(resultChart.getMenuLayout());
		menu.add(new JHeaderSeparator());
		mi = new JMenuItem("Reset Zoom       ", MJ.getIcon("zoomReset"));
		mi.setActionCommand("ZOOM_RESET_BOTH");
		mi.addActionListener(this);
		menu.add(mi);
		menu.add(new JHeaderSeparator());
		mi = new JMenuItem("Properties          ", MJ.getIcon("parameters_mini"));
		mi.setActionCommand("PROPERTIES");
		mi.addActionListener(this);
		menu.add(mi);
		setPopupMenu(menu);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (resultChart == null || !resultChart.menuActionPerformed(e))
			super.actionPerformed(e);
	}
}
