package com.quanolix.android.project;

import android.util.Log;

import com.garlaria.client.ContentLicensing;
import com.garlaria.client.services.PermissionService;
import com.quanolix.android.MFCInputStream;

import java.util.ArrayList;
import java.util.Date;

public class Page {
	public final Project project;
	
	public int unique = 0;
	public String caption = null;
	public String text = "";
	public String help = "";
	public boolean visible = true;
	public boolean hideNextPreviousButtons = false;
	
	public ArrayList<Point> points = new ArrayList<Point>();

	public Page(Project project, MFCInputStream mis) throws Exception {
		this.project = project;
		
		// Each field is read only when the project version has it. The order of reads must match
		// the stored layout.
		if (project.version>=3) unique = mis.readInt();
		caption = mis.readString();
		text = mis.readString().replace("\r", "");
		help = mis.readString().replace("\r", "");
		if (project.version>=26) visible = mis.readBool();
		if (project.version>=100) {
			hideNextPreviousButtons = mis.readPropertyBag(true).getBool("hidenextprevious", false);			
		}

		// ensure permissions have been granted before we can create a page that contains points
		// that require permissions to function correctly
		boolean requestedAllPermissions = PermissionService.hasAllPermissions();

		int count = mis.readCount();
		while (count>0) {
			// A null point is skipped, but it is still counted so the remaining entries stay in
			// step.
			Point sourcePoint = PointType.fromInt(mis.readInt()).create(project, mis);
				if (sourcePoint!=null) {
					// search for any custom points
					// test if this point is a custom point so we know whether we have found
					// a custom point anywhere in the project yet
					Point actualPoint = sourcePoint.getActualPoint();
					if (!project.hasCustomPoints && sourcePoint.isCustomPoint()) {
						project.hasCustomPoints = true;
					}
				
					// check permissions now so the user is warned about a missing permission
					// as early as possible
					//
					// NOTE: the actual point is checked here rather than the point itself
					if (!requestedAllPermissions && actualPoint.requiresPermission()) {
						// Aborts loading the whole page by throwing, so no later points are
						// read.
						PermissionService.throwPermissionMissingException(sourcePoint.name);
					}

					// add the point to the page
					points.add(sourcePoint.getActualPoint());
				}
			count--;
		}
		
		// licensing: determine whether the loaded page requires license fees
		Log.d("DEBUG", "CONTENT LICENSING: Validating project page");
		// The validation time is recorded before the checks, so it is set even when a license
		// check then throws.
		if (project.ensureContentIsLicensed) {
			project.dateLastValidatedLicense = new Date();

			if (project.isSessionCalendarModeEnabled()) {
				// do we have a valid license for calendar mode?
				ContentLicensing.ensureIsLicensedForContent(
						project, ContentLicensing.CONTENT_IDENTIFIER_SESSIONS_CALENDAR, 
						ContentLicensing.CONTENT_NAME_SESSIONS_CALENDAR);
			}

			if (project.isSessionMapModeEnabled()) {
				// do we have a valid license for map mode?
				ContentLicensing.ensureIsLicensedForContent(
						project, ContentLicensing.CONTENT_IDENTIFIER_SESSIONS_MAP, 
						ContentLicensing.CONTENT_NAME_SESSIONS_MAP);
			}
		}
	}
	
	/**
	 * Gets the list of Point objects whose names start with the given group template name.
	 * 
	 * @param groupName The group template name.
	 * @return A List<Point> of Point objects with the given group template, or an empty collection if none are found.
	 */
	public ArrayList<Point> getPointsForTemplateGroup(String groupName) {
		// This is a plain prefix match, so group "A" also matches points named "AB".
		ArrayList<Point> templatePoints = new ArrayList<Point>();

		for (Point point : points) {
			if (point.name.startsWith(groupName)) {
				templatePoints.add(point);
			}
		}

		return templatePoints; 
	}
}
