/*
 * Struts action that answers the updatedefaulthelpdesk operation with JSON. For non-asset builds
 * it switches the current user's default helpdesk and, on success, sets a PORTALID cookie and
 * returns the user's roles. Other operations get an empty response body.
 */
package com.calvodex.mdh;

import java.io.PrintWriter;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class MDHAction extends Action
{
   
    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest req, HttpServletResponse res ) throws Exception
    {
    	res.setContentType("application/json");
    	res.setCharacterEncoding("UTF-8");
    	PrintWriter out = res.getWriter();
        try
        {        	
            String operation = req.getParameter( "operation" );
            if("updatedefaulthelpdesk".equals(operation)){
                JSONObject jsonObj = new JSONObject();
            	// Asset builds and requests without helpdeskid still get an empty JSON object.
            	if(!MDHSettings.getInstance().isAssetBuild()){
            		if(req.getParameter("helpdeskid")!=null)
            		{
                		// A non-numeric helpdeskid makes parseLong throw, which the catch below
                		// turns into a 500 error.
                		Long portalId = Long.parseLong(req.getParameter("helpdeskid"));
            	        Long userId = MDHUsers.getInstance().getUserId();
            	        boolean isPortalSwitched = MDHSettings.getInstance().updateUserDefaultHelpdesk(req, userId, portalId);
            	        if(isPortalSwitched)
            	        {
            	        	 Cookie cookie = new Cookie("PORTALID",req.getParameter("helpdeskid"));
            	                cookie.setPath("/");
            	                // A negative max age makes this a browser-session cookie, and path
            	                // / sends it with every path on the host.
            	                cookie.setMaxAge(-1);
            	                res.addCookie(cookie);
            	                jsonObj.put("user_roles", MDHUsers.getInstance().getRolesForUser(userId));
            	        }
            		}
                }
            	out.print(jsonObj);
            }
        }
        catch( Exception e )
        {
            res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());	
            e.printStackTrace();
        }	
		out.close();
        // Returning null tells Struts the response is already written, so no forward happens.
        return null;
    }
}
