/*
 * A Particle along an Axis that keeps a ratio and a relative position, each stored both as a field
 * and as a property. It also holds per-mode tables and static dispatchers. The mode number indexes
 * FEATURE_DETECTION_MODE and FEATURE_DETECTION_CLASS: 0 Constriction, 1 Septum, 2 Section, 3
 * Patch, 4 Nucleus. getFeature also maps mode 5 to Bulge. Label lookups fall back to Constriction
 * for any other mode, and getFeature falls back to the base version, which returns an empty array.
 */
package iu.ducret.MicrobeJ;

import ij.gui.Roi;
import ij.process.ImageProcessor;

import java.io.Serializable;
import java.util.ArrayList;

public class Feature extends Particle implements Serializable{
	public double ratio,rPosition;
	public static final int NORMAL=0, SEGMENTATION=1;
	public static final String[] FEATURE_MODE_EMPTY={"",""};
	public static final String[] FEATURE_MODE_WIDTH={"Normal","Inverted"};
	public static final String[] FEATURE_MODE_INTENSITY={"Bright","Dark"};
	public static final String[] FEATURE_MODE_POSITION={"Inclusive", "Exclusive"};
	public static final String[] PROFILE_DETECTION_METHOD={"Absolute","Rel-Mean","Rel-Median","Rel-Min","Rel-Max","Rel-Q1","Rel-Q3","Rel-Local Median"};
	public static final String[] FEATURE_DETECTION_MODE={"Constriction","Septa","Section","Patch","Nucleus"};
	public static final String[] FEATURE_DETECTION_CLASS={"Constriction","Septum", "Section","Patch","Nucleus"};
	/**
	 * Indexed by the same mode number as the two arrays above.
	 */
	public static final boolean[] FEATURE_DETECTION_MULTIAXIS={true,true, true, false, false};
	private static final long serialVersionUID=1L;

	public Feature(String label, Roi roi, int position, double ratio, Parameter param){
		this(-1, label, roi, position, ratio, param);
	}

	public Feature(int id, String label, Roi roi, int position, double ratio, Parameter param){
		this(id, label, roi, position, ratio, null, param);
	}
    
    public Feature(int id, String label, Roi roi, int position, double ratio, ImCalibration cal, Parameter param){
        super(id, label, roi, position, cal, param);
        this.ratio = ratio;
		// The ratio is copied into the "RATIO" property as well as the field.
		this.setProperty("RATIO", this.ratio);
    }
	
	public void setRelativePosition(double rPosition){
		this.rPosition = rPosition;
		this.setProperty("RELATIVE_POSITION", this.rPosition);
	}
	
	/**
	 * Returns an empty array; it serves as the default branch of the mode dispatcher below.
	 */
	public static Feature[] getFeature(Axis axis, ImageProcessor[] pStack, FeatureParameter param){
		return new Feature[0];
	}

	@Override
	public boolean isSegmentable(){
		return false;
	}

	@Override
	public ListOfAttribute getAttributes(ShapeFilter filter, int mode){
		ArrayList<RangeAttribute> attributes = new ArrayList<RangeAttribute>();
		attributes.add(new RangeAttribute(filter.ratio, this.ratio));
		attributes.add(new RangeAttribute(filter.width, this.getWidth()));
		attributes.add(new RangeAttribute(filter.length, this.getLength()));
		attributes.add(new RangeAttribute(filter.intensity, this.getIntensity()));
		return new ListOfAttribute(attributes);
	}

	/**
	 * For c equal to 0, returns the projection value that DoublePolygon computes for (x, y)
	 * against this feature's ROI. For any other c, returns the distance from (x, y) to coordinate
	 * c.
	 */
	public double getDistWith(double x, double y, int c){
		if (c==0){
			DoublePolygon dP = new DoublePolygon(this.getRoi());
			return dP.getProjectionOrthogonal(x,y).projection;
		}
		return this.getCoord(c).getDist(x, y);
	}
    
    //Implements the method inherited from Particle
    @Override
    public String getTitle(){
        return "Feature";
    }

	public static Class getFeatureClass(int mode){
    	// Modes outside 0 to 4 map to the empty name and so to Feature.class. Mode 1, for example,
    	// gives "Septum". Mode 5 also yields Feature.class, even though getFeature dispatches it
    	// to Bulge.
    	return getFeatureClass((mode>=0 && mode<FEATURE_DETECTION_CLASS.length)?FEATURE_DETECTION_CLASS[mode]:"");
    }
	public static Class getFeatureClass(String name){
        if (name==null || name.isEmpty()) return Feature.class;
        Class c = Feature.class;
        try{
            // The class name is the package prefix plus the given name. If no such class exists,
            // an error is shown and Feature.class is returned.
            c = Class.forName("iu.ducret.MicrobeJ."+name);
        } catch (ClassNotFoundException e){
            MJ.showError("Feature.getClass: "+e);
            c = Feature.class;
        }
        return c;
    }

	public static Feature[] getFeature(int mode, Axis axis, ImageProcessor[] ip, FeatureParameter param){
        switch (mode){
            case 0: return Constriction.getFeature(axis, ip, param);
            case 1: return Septum.getFeature(axis, ip, param);
            case 2: return Section.getFeature(axis, ip, param);
			case 3: return Patch.getFeature(axis, ip, param);
			case 4: return Nucleus.getFeature(axis, ip, param);
			case 5: return Bulge.getFeature(axis, ip, param);
            default: return getFeature(axis, ip, param);
        }
	}
	
	public static String[] getSourceLabels(int mode){
		switch(mode){
			case 1: return Septum.getSourceLabels();
			case 2: return Section.getSourceLabels();
			case 3: return Patch.getSourceLabels();
			case 4: return Nucleus.getSourceLabels();
			default: return Constriction.getSourceLabels();
		}
	}
	
	public static String[] getModeLabels(int mode, int labelMode){
		switch(mode){
			case 1: return Septum.getModeLabels(labelMode);
			case 2: return Section.getModeLabels(labelMode);
			case 3: return Patch.getModeLabels(labelMode);
			case 4: return Nucleus.getModeLabels(labelMode);
			default: return Constriction.getModeLabels(labelMode);
		}
	}
	
	/**
	 * Only mode 4 returns 0. Modes 2 and 3 return the same 0.5 as the default.
	 */
	public static double getDefaultThickness(int mode){
		switch(mode){
			case 2: 
			case 3: return 0.5;
			case 4: return 0;
			default: return 0.5;
		}
	}
	
	/**
	 * Returns four flags per mode. The default branch also depends on labelMode: 0 gives the same
	 * flags as mode 1.
	 */
	public static boolean[] getActiveOptions(int mode, int labelMode){
		switch(mode){
			case 1: return new boolean[]{true,false,true,true};
			case 2:
			case 3: return new boolean[]{false,false,true,true};
			case 4: return new boolean[]{false,true,false,true};
			default: return (labelMode==0)?new boolean[]{true,false,true,true}:new boolean[]{false,false,true,false};
		}
	}
	
    public static boolean isFeatureMultiAxis(int mode, String sourceName){
    	switch (mode){
    		// Mode 0 is single-axis only when the source is "length". A null sourceName gives
    		// true.
    		case 0: return "length".equals(sourceName)?false:true;
			case 1: return true;
			case 2: return true;
			case 3: return false;
			case 4: return false;
			default: return true;
    	}
    }
    
}
