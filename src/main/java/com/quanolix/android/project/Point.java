package com.quanolix.android.project;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlaria.client.Grid.GridPoint;
import com.garlaria.client.TimeLine.TimeLinePoint;
import com.quanolix.android.Application;
import com.quanolix.android.HelpPopup;
import com.quanolix.android.LocalNotifications;
import com.quanolix.android.MFCInputStream;
import com.quanolix.android.Session;
import com.quanolix.android.Value;
import com.quanolix.android.VariantMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A generic point class from which other client specific point implementations
 * derive.
 * 
 */
public abstract class Point implements IPoint
{
	public static int dpidensity;

	/**
	 * Fields are read in a fixed order gated by project.version, so a newer format only adds reads
	 * after older ones. Reordering or dropping a version check desynchronises every later read
	 * from the stream.
	 */
	protected Point(Project project, MFCInputStream d) throws Exception
	{
		this.project=project;
		if(project.version >= 8) this.unique=d.readInt();

		this.name=d.readString();
		this.caption=d.readString();
		this.help=d.readString().replace("\r","");
		this.bold=d.readBool();
		if(project.version >= 6){
			// The stored level is 1 for required and 2 for required and hard. Any other value,
			// including 0, leaves both flags false.
			switch(d.readInt()){
				case 1: this.required=true; break;
				case 2: this.required=true; this.hard=true; break;
			}
		}
		if(project.version >= 8) this.visible=d.readBool();
		if(project.version >= 8) this.results=d.readBool();
		if(project.version >= 22) this.retain=d.readBool();
		// Before version 34 the default was stored as plain text, so it is wrapped as a string
		// Value to give every point the same default type.
		if(project.version >= 34)
			this.defaultValue=d.readValue();
		else
			this.defaultValue=Value.String(d.readString());
		
		// Only version 100 and later carry a property bag. Older projects get an empty map, so
		// properties is never null after this constructor.
		if(project.version >= 100) {
			this.properties = d.readPropertyBag(true);
			this.isTemplateContent = properties.getBool("is_template_content", false);
			this.templateVisible = properties.getBool("visible_in_template", false);
			this.templateRunVisible = properties.getBool("run_visible_in_template", false);
		} else
			this.properties = new VariantMap();
	}

	/**
	 * This copies the shared fields from a CustomPoint so a concrete point can be built from it.
	 * Value, deps, view state and the template-content flag are not copied and keep their field
	 * defaults.
	 */
	protected Point(CustomPoint that)
	{
		this.project=that.project;
		
		this.unique=that.unique;
		this.name=that.name;
		this.caption=that.caption;
		this.help=that.help;
		this.bold=that.bold;
		this.required=that.required;
		this.hard=that.hard;
		this.visible=that.visible;
		this.results=that.results;
		this.retain=that.retain;
		this.defaultValue=that.defaultValue;
		
		this.templateVisible=that.templateVisible;
		this.templateRunVisible=that.templateRunVisible;
	}

	public final Project project;
	public int unique=0;
	public String name=null;
	public String caption=null;
	public String help=null;
	public boolean bold=true;
	public boolean required=false;
	public boolean hard=false;
	public boolean visible=true;
	public boolean results=true;
	public boolean retain=false;
	protected Value defaultValue=null;
	
	public ArrayList<Point> deps=new ArrayList<Point>();
	public Value value() { return value; }
	/**
	 * A value retained in the project under this point's name takes precedence over the stored
	 * default.
	 */
	public Value defaultValue() { return project.retainedValues.containsKey(name) ? project.retainedValues.get(name) : defaultValue; }
	public Value value=null;
	
	public void init() {
	}

	public void changeValue(Value newV) {
		changeValueInternal(newV);
	}
	
	/**
	 * Returns false when the value is unchanged, so no dependant update or notification fires. The
	 * current value must be non-null before this is called.
	 */
	public boolean changeValueInternal(Value newV) {
		if(value.equals(newV))
			return false;

		value=newV;
		updateDependants();

		LocalNotifications.postNotification(new Session.SessionValueDidChangeNotification(project.session,this,value));
		LocalNotifications.postNotification(new ValueDidChangeNotification());
		return true;
	}
	
	public void updateDependants(){
		// The depth guard stops cycles in the deps graph from recursing forever. After more than
		// 10 nested updates, further propagation is silently dropped.
		if(project.depNest > 10)
			return;

		project.depNest++;
		for(Point d:deps) d.onDep(this);
		project.depNest--;
	}

	public void setValue(final String v) { setValue(Value.String(v)); }
	public void setValue(final Value v) {
		setValueInternal(v);
	}
	/**
	 * This is the same as changeValueInternal, but updateDeps both notifies dependants and posts
	 * the change notifications.
	 */
	protected boolean setValueInternal(final Value v) {
		if(value.equals(v))
			return false;

		value=v;
		updateDeps();
		return true;
	}

	public void ensureValueIsSaved() {}

	/**
	 * Called when a point dependency changes value. The default implementation
	 * re-resolves the caption.
	 */	
	public void onDep(Point dep){
		try {
			runCaption=project.resolve(caption,null);
			if(viewCaption!=null) viewCaption.setText(runCaption);
		} catch(Exception e) {
			Log.d("Error:", String.format("Point.onDep failed due to exception: %s", e.getLocalizedMessage()));
		}
	}

	/**
	 * Adds a point dependency
	 * 
	 * @param dep
	 *            Point to add as a dependency of this point
	 */
	public void addDep(Point dep){
		if(!deps.contains(dep)) deps.add(dep);
	}

	/**
	 * Object to allow notification on value changes
	 */
	public class ValueDidChangeNotification extends LocalNotifications.Notification
	{
		public static final String NAME="ValueDidChangeNotification";
		protected ValueDidChangeNotification(){
			super(NAME);
		}

		/**
		 * Returns the point whose value changed.
		 * 
		 * @return the point whose value changed
		 */
		public Point getPoint(){ return Point.this; }
	}

	/**
	 * Cause any dependent points to update, and fire value changed
	 * notifications.
	 */
	public void updateDeps(){
		if(project.depNest > 10) return;
		project.depNest++;
		for(Point d:deps) d.onDep(this);
		LocalNotifications.postNotification(new Session.SessionValueDidChangeNotification(
			project.session,this,value));
		LocalNotifications.postNotification(new ValueDidChangeNotification());
		// The counter is clamped at zero so it cannot go negative and weaken the nesting guard.
		if(--project.depNest <= 0) project.depNest=0;
	}

	public boolean canCreateNewEntry(int currentEntryNo){return false;}

	public void createNewActivity(){}

	public String validateCreateNewEntry(int currentEntryNo){ return null; }

	public void confirmedDeleteEntry(int entryNo){}

	public boolean canGoToPreviousEntry(int currentEntryNo){return false;}

	public boolean canGoToNextEntry(int currentEntryNo){return false;}
	
	/**
	 * Can be overridden to prevent the user navigating away from the current
	 * page for some reason.
	 */
	public boolean canFinish(){ return true; }

	public void prepareToFinish(){}

	/**
	 * Called when queued for presentation.
	 */
	public void show()
	{
		// Resolve caption...
		runCaption=project.resolve(caption,this);
	}

	/**
	 * Called on the current visible page on its way to either the queue of
	 * pages immediately previous (if the user presses Back), or the queue of
	 * points completed (if the user presses Continue).
	 */
	public void hide() {}

	/**
	 * Called on a point that is being finished because the user is generating
	 * another record, or pressing Finish on the main navigation panel.
	 */
	public void finish() {}

	/**
	 * Adds a problem to the list if this point is required, visible and has
	 * an empty value.
	 * 
	 * @param problems
	 *            List that receives any problems found.
	 */
	public void verify(List<VerifyProblem> problems) {
		// An empty string value counts as missing. Hidden points are never reported, even if they
		// are required.
		if(required && runVisible && value.toString().length()==0){
			problems.add(new VerifyProblem(this, null));
		}
	}

	public static final class VerifyProblem {
		public VerifyProblem(Point point, String message) {
			this.point = point;
			this.message = message;
		}

		public final Point point;
		public final String message;

		@Override
		public boolean equals(Object obj) {
			// The class is compared exactly and the point by identity, so two problems match only
			// for the same point instance and an equal, or both null, message.
			if(obj == null) return false;
			if(obj.getClass() != VerifyProblem.class) return false;
			VerifyProblem other = (VerifyProblem) obj;
			if(this.point != other.point) return false;
			return this.message == null ? other.message == null : this.message.equals(other.message);
		}
	}
	
	public String runCaption=null;
	public boolean runVisible=true;
	public boolean preservedVisible;
	public boolean preservedRunVisible;
	public boolean templateVisible = false;
	public boolean templateRunVisible = false;
	public boolean isTemplateContent = false;

	/**
	 * Both the preserved and the run visibility start from the designed visibility, so a later
	 * resetVisibilityForNormalContent has a baseline.
	 */
	public void start() {
		this.runVisible = this.visible;
		this.preservedVisible = visible;
		this.preservedRunVisible = runVisible;
	}

	public boolean setRunVisible(boolean runVisible)
	{
		if(this.runVisible==runVisible)
			return false;
		this.runVisible = runVisible;
		
		// The view is shown only when both the designed and the run visibility are true.
		if(view != null) view.setVisibility(this.visible && this.runVisible ? View.VISIBLE : View.GONE);

		return true;
	}
	
	public boolean setVisibility(boolean visible, boolean runVisible)
	{
		this.visible = visible;
		this.runVisible = runVisible;

		if(view != null) view.setVisibility(this.visible && this.runVisible ? View.VISIBLE : View.GONE);

		return true;
	}
	
	/**
	 * The current visibility is saved before the template visibility is applied, so
	 * resetVisibilityForNormalContent can restore it afterwards. Calling this twice without a
	 * reset overwrites the saved state.
	 */
	public void setVisibilityForTemplateContent() {
		this.preservedVisible = this.visible;
		this.preservedRunVisible = this.runVisible;
		
		this.setVisibility(this.templateVisible, this.templateRunVisible);
	}

	public void resetVisibilityForNormalContent() {
		this.setVisibility(this.preservedVisible, this.preservedRunVisible);
	}

	public boolean isVisibleInTemplateContent() {
		return this.templateVisible && this.templateRunVisible;
	}
	
	public boolean hasContentForTemplatePage() {
		// Grid, logic and timeline points never count as template content, whatever their value.
		return this.value != null && !this.hasEmptyOrZeroValue() && !(this instanceof GridPoint) && !(this instanceof LogicPoint) && !(this instanceof TimeLinePoint);
	}
	
	public LinearLayout view=null;
	public TextView viewCaption=null;

	public View createView(Context context) {
		return createView(context,false);
	}
	
	public boolean isCustomPoint() {
		return false;
	}

	public void destroyView() {
		view=null;
		viewCaption=null;
	}

	/**
	 * Tabular mode lays the caption out horizontally beside the input and gives it the spare
	 * width. Otherwise the caption is stacked above the input with a 2dp gap.
	 */
	protected View createView(Context context,boolean tabularMode){
		view=new LinearLayout(context);
		if(tabularMode==true){
			view.setBaselineAligned(false);
		}
		else{
			view.setOrientation(LinearLayout.VERTICAL);
		}
		viewCaption=createCaption(context);
		
		if(viewCaption!=null) {
			LinearLayout.LayoutParams captionParams=new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			if(tabularMode){
				captionParams.weight=1.0f;
				captionParams.gravity=Gravity.CENTER_VERTICAL;
			}
			else{
				captionParams.bottomMargin=dpi(2);
			}
			view.addView(viewCaption,captionParams);
		}
		return view;
	}
	
	protected TextView createCaption(Context context) {
		// Create the caption view
		if(caption.length()==0) return null;
		viewCaption=new TextView(context);
		Typeface font=(bold ? project.fontBold : project.fontNormal).getTypeface();
		viewCaption.setTypeface(font);
		viewCaption.setTextSize(project.fontNormal.getTextSize());
		viewCaption.setTextColor(project.captionColour);
		viewCaption.setText(runCaption);
		
		viewCaption.setTag("caption_" + name);

		// Add context to the caption
		if(help.length()>0) viewCaption.setOnClickListener(new HelpPopup(viewCaption,this));
		
		return viewCaption;
	}
	
	// Focus on point when selected. autoscroll controls adjusting the scroll view
	public void focus(){
		
		if(view == null)
			return;
		view.requestFocus();

		Rect r;
		r = new Rect(view.getLeft(),view.getTop(),view.getRight(),view.getBottom());
		
		if(project.autoScroll){
			//Add 100dp margin to offset. This keeps the selected (requested) rectangle from appearing
			//at the top of the screen
			r.top -= dpi(100);
			r.bottom += dpi(100);
		}
		
		// This expects the view's grandparent to be the scrolling container, and the direct parent
		// to be the child passed to it.
		view.getParent().getParent().requestChildRectangleOnScreen((View)view.getParent(),
															r,false);	
	}

	public void hideIME() {
		if(view == null)
			return;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(),0);
	}
	
	public ArrayList<String> getListOfDateTimePlaceholders() {
		ArrayList<String> list = new ArrayList<String>();

		list.add("%{year}-{month:2}-{day:2}%");
		list.add("%{day:2}-{month:2}-{year}%");
		list.add("%{month:2}-{day:2}-{year}%");

		list.add("%{day:2}-{month-short}-{year}%");
		list.add("%{day:2}-{month-long}-{year}%");

		list.add("%{hour-12:2}:{minute:2} {am-pm}%");
		list.add("%{weekday-long} {day} {month-long}, {year}%");
		list.add("%{hour-24:2}:{minute:2}%");
		list.add("%{hour-24:2}:{minute:2}:{second:2}%");
		list.add("%{year}-{month:2}-{day:2} {hour-24:2}:{minute:2}:{second:2}%");
		list.add("%{year}-{month:2}-{day:2} {hour-24:2}:{minute:2}%");
		list.add("%{day:2}-{month:2}-{year} {hour-24:2}:{minute:2}%");
		list.add("%{month:2}-{day:2}-{year} {hour-24:2}:{minute:2}%");

		return list;
	}
	
	public static int dpi(int n){
		return(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,n,Application.getDisplayMetrics());
	}
	
	public static float dpi(float n){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,n,Application.getDisplayMetrics());
	}

	public boolean hasEmptyOrZeroValue() {
		return value.isEmptyOrZero();
	}
	
	static public int getInlineWidth(int length)
	{
		// The width grows 18dp per character plus 20dp, so a length of 5 gives 110dp, converted to
		// pixels.
		int tabularWidth=(length*18)+20;
		return dpi(tabularWidth);
	}
	
	protected VariantMap properties = null;

	/**
	 * Returns a string that represents the data in the provided value object.
	 * If the provided value holds binary data with a file name, it is saved as
	 * a file in the same folder as dataFile, the file is added to filesOutput,
	 * and the value returned is the name of the saved file. The file's name is
	 * derived from dataFile, part and the value's file name.
	 * 
	 * @param value
	 *            Value with the data
	 * @param dataFile
	 *            Path of the primary data file for the data
	 * @param part
	 *            Value identifying this particular attachment
	 * @param filesOutput
	 *            List that receives any files written
	 */
	public String getOutputString(Value value,File dataFile,int part,ArrayList<File> filesOutput) throws FileNotFoundException,IOException {
		String valueStr;
		// Binary values without a file name are shown as a placeholder rather than written to
		// disk.
		if(value.type()==Value.Type.ByteArray){
			String fileName=value.getFileName();
			if(fileName!=null){
				File f=getFileOutputString(fileName,dataFile,part);
				FileOutputStream fs=new FileOutputStream(f);
				value.writeFileDataToStream(fs);
				fs.close();
				valueStr=f.getName();
				
				filesOutput.add(f);
			}
			else{
				valueStr="(data)";
			}
		}
		else{
			valueStr=value.toString();
		}
		return valueStr;
	}
	
	/**
	 * The name is formed from the data file's base name, then the part number, then the value's
	 * file name. For example, record.xml, part 2 and photo.jpg give record_2_photo.jpg in the same
	 * folder. Part 0 adds no number.
	 */
	public File getFileOutputString(String fileName,File dataFile,int part){
		String dataDir=dataFile.getParent();
		String fn = dataFile.getName();
		
		// If the data file has an extension, remove it before appending other
		// part file names

		int ext=fn.lastIndexOf('.');
		if(ext>=0) fn=fn.substring(0,ext);

		// Part numbers of 0 or below are left out of the file name.
		if(part>0) fn+=String.format("_%d",part);
		// Only the last path element of fileName is used, so any directories inside it are
		// discarded.
		fn+="_"+new File(fileName).getName();
		
		File f=new File(dataDir,fn);
		
		return f;
	}
	
	public void handleDialogResponse(boolean cancelled){
		System.out.println("DEBUG: Point");
	}

	public void resumePoint() { }
	// If the current point requires any permissions to work (e.g. camera usage), then it should return true here.
	// The actual permission will be requested when the user navigates to the point.
	public boolean requiresPermission() { return false; }

	/**
	 * Returns the point that actually holds the content. By default this is
	 * the point itself.
	 */
	public Point getActualPoint() throws Exception {
	    return this;
    }
}
