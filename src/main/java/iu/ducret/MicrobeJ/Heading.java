/*
 * Splits a column heading written as "label#formula" into a label and a formula, parses the
 * formula into typed tokens, and evaluates those tokens against one data record and its result.
 * The constructors and setFormula call parseFormula, which sets the constant flags and the token
 * array that getValue reads, so a formula is always parsed before it is evaluated. Each token
 * yields a value, and several values are joined into text that is then evaluated as a criterion,
 * an equation, a number or plain text. Function arguments become nested headings evaluated the
 * same way, and getElement and getObject map a heading to and from XML.
 */
package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.util.ArrayList;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import org.apache.commons.lang3.SerializationUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Heading implements Serializable, Xmlable, Comparable {

  private int index;
  private String label;
  private String formula;
  private String heading;
  private int width;
  private boolean isEditable = false;
  private boolean ascendingOrder;
  private Heading.Key[] fields; // parsed tokens of the formula
  private boolean isActive = true;
  private boolean isSelected = false;
  private boolean isDeleted = false;
  private boolean isHidden = false;
  private boolean isAlphaNumeric; // formula is a single alphanumeric name
  private boolean isNumeric;
  /**
   * True when the label differs from the formula, which is also exactly when the heading text
   * carries the "#" separator.
   */
  private boolean isFormula;
  private boolean isString;
  /**
   * Holds the parsed constant for a numeric formula; getValue returns it without reading any data.
   */
  private double number;
  /**
   * Holds the text of a quoted formula with its first and last characters removed.
   */
  private String string;
  private final static int ALPHA_NUMERIC = 0; // Result or data parameter
  private final static int NUMERIC = 1; // i.e. 0.0987
  private final static int STATISTIC = 2; // result.stat(param)
  private final static int MULTIPLE = 3; // result.dataLabel
  /**
   * Function tokens keep a code in Key.stat: bin is 1, concat is 2, if is 3 and any other name is
   * 0.
   */
  private final static int FUNCTION = 4;
  private final static int OPERATOR = 5;
  private final static int STRING = 6;
  public final static String FORMULA_CHAR = "#"; // separates label and formula, i.e. "label#formula"
  public final static String OPERATORS = "><=!&|+/*- "; // operators accepted in expressions
  /**
   * The position of a name in this array is the stat code that getValue switches on (0 to 7); fit
   * statistics are numbered from 8 upward.
   */
  public final static String STATISTIC_NAME[] = { "mean", "median", "min", "max", "count", "percentage", "first", "last" };
  private static final long serialVersionUID = 1L;

  /**
   * Yields an empty label and formula, so the heading is not a formula.
   */
  public Heading() {
    this("");
  }

  /**
   * Only the first "#" splits the text: "Len#cell.mean(length)" gives label "Len" and formula
   * "cell.mean(length)".
   */
  public Heading(String heading) {
    this.heading = heading;
    if (heading.contains(FORMULA_CHAR)) {
      label = heading.substring(0, heading.indexOf(FORMULA_CHAR));
      formula = heading.substring(heading.indexOf(FORMULA_CHAR) + 1);
    } else
      this.label = this.formula = heading;
    ascendingOrder = false;
    width = 50;
    parseFormula();
  }

  /**
   * Builds the heading text from its two parts; getObject uses this form to rebuild a heading from
   * XML.
   */
  public Heading(String headingLabel, String headingFormula) {
    label = headingLabel;
    formula = headingFormula;
    setHeading();
    parseFormula();
  }

  /**
   * Rebuilds the heading text so that toString and compareTo see the new label.
   */
  public void setLabel(String s) {
    label = s;
    setHeading();
  }

  public String getLabel() {
    return label;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public int getWidth() {
    return width;
  }

  /**
   * For label "Len" and formula "cell.length" the heading becomes "Len#cell.length"; when both are
   * equal only the label is kept.
   */
  private void setHeading() {
    heading = label.equals(formula) ? label : label + FORMULA_CHAR + formula;
  }

  public String getHeading() {
    return heading;
  }

  public String getFormula() {
    return formula;
  }

  public boolean containsFormula() {
    return isFormula;
  }

  public void clearFormula() {
    // Making the formula equal to the label drops the "#" part from the heading and reparses the
    // label text as the formula.
    setFormula(label);
  }

  public void setFormula(String f) {
    formula = f;
    setHeading();
    parseFormula();
  }

  public void setActive(boolean b) {
    isActive = b;
  }

  public boolean isActive() {
    return isActive;
  }

  public void setSelected(boolean isSelected) {
    this.isSelected = isSelected;
  }

  public boolean isSelected() {
    return isSelected;
  }

  public void setDeleted(boolean b) {
    isDeleted = b;
  }

  public boolean isDeleted() {
    return isDeleted;
  }

  public void setHidden(boolean b) {
    isHidden = b;
  }

  public boolean isHidden() {
    return isHidden;
  }

  public boolean isListeable() {
    // A column is listed only when it is neither hidden nor deleted.
    return !isHidden && !isDeleted;
  }

  public boolean isEditable() {
    return isEditable;
  }

  public void setEditable(boolean b) {
    isEditable = b;
  }

  public boolean isAscendingOrder() {
    return ascendingOrder;
  }

  public boolean switchSortingOrder() {
    // Flips the order and returns the new state, so a caller can toggle and read it in one call.
    ascendingOrder = !ascendingOrder;
    return ascendingOrder;
  }

  @SuppressWarnings("unchecked")
  private void parseFormula() {
    // The checks below run in order and the first that holds wins; numeric and quoted formulas
    // leave the token array empty.
    isNumeric = Property.isNumeric(formula);
    isAlphaNumeric = Property.isAlphaNumeric(formula);
    isFormula = !label.equals(formula);
    isString = Property.isChar(formula);
    ArrayList list = new ArrayList();
    if (isNumeric) {
      // A numeric formula such as "0.5" stores 0.5 and needs no tokens.
      number = Property.toDouble(formula);
    } else if (isAlphaNumeric) {
      Key key = new Key(formula, ALPHA_NUMERIC);
      list.add(key);
    } else if (isString)
      string = formula.length() > 2 ? formula.substring(1, formula.length() - 1) : "";
    else {
      // The formula is cut at each operator character, and each operator is kept as a token of its
      // own so the expression can be rebuilt in order.
      Field[] fields = Criteria.split(formula, OPERATORS, true); // split at each operator
      for (int i = 0; i < fields.length; i++) {
        String token = fields[i].getLabel();
        Key key = new Key(token);
        // A token is tested as operator, number, quoted text, plain name, statistic call, function
        // call and dotted name, in that order; anything left over is read as a plain name.
        if (fields[i].isOperator())
          key.setType(OPERATOR);
        else if (Property.isNumeric(token))
          key.setType(NUMERIC);
        else if (Property.isChar(token))
          key.setType(STRING);
        else if (Property.isAlphaNumeric(token))
          if ("and".equals(token) || "or".equals(token) || "xor".equals(token))
            key.setType(OPERATOR);
          else
            key.setType(ALPHA_NUMERIC);
        else if (token.contains("(") && token.matches("[\\w]+\\.[a-zA-Z]+[(]{1}[\\w\\.,]*[)]{1}")) {
          // Statistic syntax: result.function(parameter1,parameter2)
          key.setType(STATISTIC);
          // For "cell.mean(length)" stat is "mean"; a known name stores its index 0..7 in
          // STATISTIC_NAME.
          String stat = token.substring(token.indexOf(".") + 1, token.indexOf("("));
          if (!"frap".equals(stat)) {
            // The loop runs one step past the name array so that, for a name that is not a
            // statistic, the fit names are searched again with j equal to the array length.
            for (int j = 0; j <= STATISTIC_NAME.length; j++)
              if (j < STATISTIC_NAME.length && STATISTIC_NAME[j].equals(stat)) {
                key.setStat(j);
                break;
              } else
                for (int k = 0; k < Fit.FIT_NAME.length; k++)
                  if (Fit.FIT_NAME[k].equals(stat)) {
                    // Each miss overwrites stat, so a fit at position k ends with k + 8 after the
                    // final pass; getValue subtracts 8 to recover k.
                    key.setStat(k + j);
                    break;
                  }
          } else
            key.setStat(100);
          // Parameter 0 is the result name before the first dot; the comma-separated arguments
          // follow from index 1, so "cell.mean(length)" stores "cell" then "length".
          key.addParameter(token.substring(0, token.indexOf("."))); // result
          // An empty argument list stores one empty parameter, which keeps parameter 1 present.
          String parameter = token.contains("()") ? "" : token.substring(token.indexOf("(") + 1, token.indexOf(")"));
          if (parameter.contains(",")) {
            String params[] = parameter.split(",");
            for (String p : params)
              key.addParameter(p); // add parameter
          } else
            key.addParameter(parameter);
        } else if (token.contains("(") && token.matches("[a-zA-Z]+[(]{1}[\\w,>\\.]*[)]{1}")) {
          // General syntax: function(parameter1,parameter2)
          key.setType(FUNCTION);
          // The function name is kept as parameter 0 and the whole argument text as parameter 1.
          String function = token.substring(0, token.indexOf("("));
          if ("bin".equals(function))
            key.setStat(1);
          else if ("concat".equals(function))
            key.setStat(2);
          else if ("if".equals(function))
            key.setStat(3);
          else
            key.setStat(0);
          key.addParameter(function);
          String parameter = token.contains("()") ? "" : token.substring(token.indexOf("(") + 1, token.indexOf(")"));
          key.addParameter(parameter);
          // Each argument is also parsed as its own heading, which concat and if evaluate on their
          // own.
          for (String argument : parameter.split(",")) {
            key.addHeading(new Heading(argument));
          }
        } else if (token.contains(".") && token.matches("[\\w]+\\.[\\w]+.*")) {
          // Multiple syntax: result.dataLabel
          key.setType(MULTIPLE);
          // "cell.length" stores "cell" as parameter 0 and "length" as parameter 1.
          key.addParameter(token.substring(0, token.indexOf("."))); // result
          key.addParameter(token.substring(token.indexOf(".") + 1, token.length())); // data label
        } else
          // Alphanumeric: resultlabel
          key.setType(ALPHA_NUMERIC);
        list.add(key);
      }
    }
    // Rebuilds the token array on every parse, replacing any tokens from an earlier formula.
    fields = (Key[]) list.toArray(new Key[0]);
  }

  public boolean isAlphaNumeric() {
    return isAlphaNumeric;
  }

  /**
   * Constants and a single plain name are answered straight away; otherwise each token gives a
   * value, any missing value makes the whole result null, and a formula of one token returns that
   * token's value unchanged.
   */
  public Object getValue(Result selectedResult, Data data) {
    if (isNumeric)
      return number;
    else if (isString)
      return string;
    else if (isAlphaNumeric)
      return data.get(formula);
    else {
      // Collects the text of each token value, in formula order, when there is more than one
      // token.
      StringBuilder expression = new StringBuilder();
      for (int i = 0; i < fields.length; i++) {
        Object value = null;
        switch (fields[i].getType()) {
        case NUMERIC:
        case OPERATOR:
          value = fields[i].getValue();
          break;
        case STATISTIC:
          if (selectedResult != null) {
            Result result = selectedResult.getSubResult(fields[i].getParameter(0), true);
            if (result != null) {
              String subStructure = fields[i].getParameter(1);
              switch (fields[i].getStat()) {
              case 0:
                value = Geometry.mean(result.getDataD(subStructure, data.id));
                break;
              case 1:
                value = Geometry.median(result.getDataD(subStructure, data.id));
                break;
              case 2:
                value = Geometry.min(result.getDataD(subStructure, data.id));
                break;
              case 3:
                value = Geometry.max(result.getDataD(subStructure, data.id));
                break;
              case 4: // count number of object
                double[] dataD = result.getDataD(subStructure, data.id);
                // With a column named, only the values counted by Geometry.count are used; with
                // empty parentheses the result is the number of entries.
                value = subStructure.length() > 0 ? (double) Geometry.count(dataD)
                    : (double) dataD.length;
                break;
              case 5:
                value = result.getPercentage(subStructure, data.id);
                break;
              case 6:
                value = Geometry.first(result.getDataD(subStructure, data.id));
                break;
              case 7:
                value = Geometry.last(result.getDataD(subStructure, data.id));
                break;

              case 100:
                // The FRAP token returns its FrapValue at once, ignoring any other tokens.
                double[] xUnit = result.getDataD(fields[i].getParameter(1), data.id);
                double[] yMean = result.getDataD(fields[i].getParameter(2), data.id);
                double[] extraValue = fields[i].getParameter(3).isEmpty() ? null
                    : result.getDataD(fields[i].getParameter(3), data.id);
                return new FrapValue(xUnit, yMean, extraValue);
              default:
                // order = stat - 8, the index of the fit in Fit.FIT_NAME; order 0 gives a null
                // value, which makes getValue return null.
                int order = fields[i].getStat() - STATISTIC_NAME.length;
                value = order > 0 ? new Fit(order, result,
                    fields[i].parameters.subList(1, fields[i].parameters.size()).toArray(new String[0]), data.id) : null;
              }
            } else
              return null;
          } else
            return null;
          break;
        case MULTIPLE:
          String subStructureName = fields[i].getParameter(0);
          String subStructureLabel = fields[i].getParameter(1);
          // A value stored in the record under the full dotted name, or the record holding the
          // result name itself, is tried first; only then is the result tree searched.
          if (data.contains(fields[i].getValue()) || data.contains(subStructureName))
            value = data.get(fields[i].getValue());
          else if (selectedResult != null)
            if (selectedResult.containsSubResult(subStructureName)) {
              Result result = selectedResult.getSubResult(subStructureName);
              if (result != null)
                value = Geometry.mean(result.getDataD(subStructureLabel, data.id));
              else
                return null;
            } else {
              Data map;
              // When the result name matches the selected result ignoring case, the current record
              // is used; otherwise the parent record with that name is looked up.
              if (selectedResult.getName().toLowerCase().equals(subStructureName.toLowerCase()))
                map = (data);
              else
                map = selectedResult.getParentData(data, subStructureName);
              if (map != null)
                if (subStructureLabel.equals("INDEX"))
                  value = map.getIndex();
                else
                  value = duplicateObject(map.get(subStructureLabel));
              else
                return null;
            }
          else
            return null;
          break;
        case FUNCTION:
          String function = fields[i].getParameter(0);
          String parameter = fields[i].getParameter(1);
          switch (fields[i].getStat()) {
          case 1:
            // bin needs exactly four arguments: a column name, two float bounds and an integer, as
            // in "bin(length,0,10,5)".
            String[] dataBin = parameter.split(",");
            if (dataBin.length == 4)
              value = Geometry.getBin(data.getF(dataBin[0]), Property.toFloat(dataBin[1]), Property.toFloat(dataBin[2]),
                  Property.toInt(dataBin[3]));
            else
              return null;
            break;
          case 2:
            StringBuilder joined = new StringBuilder();
            // Each argument heading is evaluated and its text appended, so "concat(name,index)"
            // joins the two values with no separator.
            for (Heading heading : fields[i].headings) {
              Object part = heading.getValue(selectedResult, data);
              if (part == null)
                return null;
              joined.append(part.toString());
            }
            // concat returns straight away with its joined text, ignoring any other tokens in the
            // formula; a missing part gives null, as a missing column does.
            return joined.toString();
          case 3:
            if (fields[i].headings.size() == 3) {
              Heading condition = fields[i].getHeading(0);
              Heading conditionYes = fields[i].getHeading(1);
              Heading conditionNo = fields[i].getHeading(2);
              if (condition != null && conditionYes != null && conditionNo != null) {
                // Both branches are evaluated before the condition is tested; the condition must
                // yield a Boolean, otherwise the result is null.
                Object conditionValue = condition.getValue(selectedResult, data);
                Object y = conditionYes.getValue(selectedResult, data);
                Object n = conditionNo.getValue(selectedResult, data);
                if (conditionValue instanceof Boolean)
                  value = ((Boolean) conditionValue).booleanValue() ? y : n;
                else
                  return null;
              } else
                return null;
            } else
              return null;
            break;
          default:
            // The argument names a column whose text is placed into the call, so "sqrt(area)" with
            // area 4 evaluates "sqrt(4)" to 2.0; an empty argument is evaluated only for random.
            String parameterValue = parameter.isEmpty() ? "" : data.getS(parameter);
            String expr = function + "(" + parameterValue + ")";
            if (!parameterValue.isEmpty() || "random".equals(function))
              value = new DoubleEvaluator().evaluate(expr);
            break;
          }
          break;
        case STRING:
          String string = fields[i].getValue();
          value = string.length() > 2 ? string.substring(1, string.length() - 1) : "";
          break;
        case ALPHA_NUMERIC:
        default:
          // alphanumeric data from current data only
          if (data.contains(fields[i].getValue()))
            value = data.get(fields[i].getValue());
          else
            // no value found
            return null;
        }
        // A single token returns its own object, so a column value keeps its type; several tokens
        // are joined as text with nine digits for numbers.
        if (value == null)
          return null;
        else if (fields.length > 1)
          expression.append(Property.toString(value, 9));
        else
          return value;
      }
      if (expression.length() > 0) {
        String value = expression.toString();
        // The joined text, such as "3.0>2.0" or "3.0+2.0", is tested first as a criterion, then as
        // an equation, then as a number; otherwise it is returned as text.
        if (Property.isCriteria(value)) // if defines criteria
          return new Boolean(Criteria.evalCriteria(value));
        else if (Property.isEquation(value)) // if defines an equation
          try {
            return new Double(new DoubleEvaluator().evaluate(value));
          } catch (IllegalArgumentException e) {
            // A failed evaluation is logged and then falls through to return null.
            MJ.showError("Heading.getValue: " + e);
          }
        else if (Property.isNumeric(value))
          return new Double(value);
        else
          return value;
      }
    }
    return null;
  }

  /**
   * Headings compare by their heading text; a plain String is compared to that text, and any other
   * object or a missing text gives -1.
   */
  public int compareTo(Object obj) {
    if (obj instanceof Heading) {
      Heading heading = (Heading) obj;
      if (this.heading != null && heading.heading != null)
        return this.heading.compareTo(heading.heading);
    } else if (obj instanceof String) {
      String heading = (String) obj;
      if (this.heading != null)
        return this.heading.compareTo(heading);
    }
    return -1;
  }

  public String toString() {
    return heading;
  }

  /**
   * Keeps the non-null, non-empty words in their original order.
   */
  public static String[] removeEmptyString(String[] array) {
    ArrayList list = new ArrayList();
    for (String word : array)
      if (word != null && word.length() > 0)
        list.add(word);
    return (String[]) list.toArray(new String[0]);
  }

  public Element getElement(Document document) {
    // Only label, formula and the active, hidden and selected flags are written; index, width,
    // sort order and the editable and deleted flags are not.
    Element element = document.createElement("heading");
    element.setAttribute("label", label);
    element.setAttribute("formula", formula);
    element.setAttribute("active", Boolean.toString(isActive));
    element.setAttribute("hidden", Boolean.toString(isHidden));
    element.setAttribute("selected", Boolean.toString(isSelected));
    element.setAttribute("class", this.getClass().getName());
    return element;
  }

  /**
   * Works as a factory: it ignores this instance and builds a new heading from the element, and an
   * element of any other name gives null.
   */
  public Object getObject(Element node) {
    if (node != null && node.getNodeName().equals("heading")) {
      Heading heading = new Heading(node.getAttribute("label"), node.getAttribute("formula"));
      // An absent attribute reads as an empty string, which Boolean.valueOf turns into false.
      heading.setActive(Boolean.valueOf(node.getAttribute("active")));
      heading.setHidden(Boolean.valueOf(node.getAttribute("hidden")));
      heading.setSelected(Boolean.valueOf(node.getAttribute("selected")));
      return heading;
    }
    return null;
  }

  public static Object duplicateObject(Object object) {
    // Serializable objects are deep-copied through serialization; other objects are returned as
    // they are.
    if (object instanceof Serializable)
      return SerializationUtils.clone((Serializable) object);
    else
      return object;
  }

  // Token of a parsed heading formula
  public class Key implements Serializable {

    /**
     * The raw token text; for a dotted name it is also the key looked up in the record.
     */
    public final String value; // field value
    public int type; // field value type
    /**
     * Holds the statistic code, 100 for FRAP, a fit code from 8 upward, or the function code.
     */
    public int stat; // field statistic type if value is a function
    public ArrayList<String> parameters; // statistic parameters or multiple
    /**
     * As an inner class, each Key also keeps a reference to its enclosing Heading, which is
     * serialized with it.
     */
    public ArrayList<Heading> headings; // function argument headings
    private static final long serialVersionUID = 1L;

    public Key(String value) {
      // The default type 0 is ALPHA_NUMERIC, which parseFormula replaces for every token it
      // classifies.
      this(value, 0);
    }

    public Key(String value, int type) {
      this.value = value;
      this.type = type;
      parameters = new ArrayList();
      headings = new ArrayList();
    }

    public String getValue() {
      return value;
    }

    public void setType(int i) {
      type = i;
    }

    public int getType() {
      return type;
    }

    public void setStat(int i) {
      stat = i;
    }

    public int getStat() {
      return stat;
    }

    public void addParameter(String parameter) {
      parameters.add(parameter);
    }

    public String getParameter(int i) {
      // An index out of range yields an empty string, which lets getValue test an omitted optional
      // FRAP argument with isEmpty.
      return i >= 0 && i < parameters.size() ? parameters.get(i) : "";
    }

    public void addHeading(Heading heading) {
      headings.add(heading);
    }

    public Heading getHeading(int i) {
      // An index out of range yields null, which the if function checks before evaluating.
      return i >= 0 && i < headings.size() ? headings.get(i) : null;
    }
  }
}
