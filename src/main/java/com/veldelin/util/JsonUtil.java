/*
 * Turns server JSON text into the app's model objects. parserLoginResult tolerates missing keys
 * through two helpers that log the error and fall back to a default, while GetStudyInfo and
 * CourseInfoJson read most fields with strict getters, so a missing or mistyped required key
 * aborts the whole parse with a JSONException. CourseInfoJson fills one CourseInfo from three
 * parts of the same document: the overview, the description, and either a child-course list or a
 * content list.
 */
package com.veldelin.util;

import com.veldelin.domain.ChildrenCourse;
import com.veldelin.domain.CourseContent;
import com.veldelin.domain.CourseInfo;
import com.veldelin.domain.StudyCenterInfo;
import com.veldelin.entity.LoginResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用json解析，
 * 
 */
public class JsonUtil {	
	
	/**登录返回结果
	 * @throws JSONException */
	public static LoginResult parserLoginResult(String jsonString) throws JSONException{
		LoginResult loginResult = new LoginResult();
		JSONObject json = new JSONObject(jsonString);
		loginResult.setMessage(jsonGetStringValue(json,"message"));
		// A missing "sS" yields " " from the helper, and Integer.parseInt then throws
		// NumberFormatException, which is unchecked and not declared here.
		loginResult.setStatus(Integer.parseInt(jsonGetStringValue(json,"sS")));
		loginResult.setIdentified(jsonGetBoolValue(json,"iI"));
		loginResult.setPending(jsonGetBoolValue(json,"iP"));
		loginResult.setSuccess(jsonGetBoolValue(json,"success"));
		loginResult.setAlertMessage(jsonGetStringValue(json,"alertMessage"));
		return loginResult;
	}
	/**
	 * @param jo
	 * @param valueString
	 * @return 取值失败时返回 " "
	 */
	private static String jsonGetStringValue(JSONObject jo, String valueString){
		// Any JSONException from getString is printed and swallowed, so callers cannot tell a
		// missing key from a stored single space.
		String result = " ";
		try{
			result = jo.getString(valueString);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * @param jo
	 * @param valueString
	 * @return Boolean，取值失败时返回 false
	 */
	private static Boolean jsonGetBoolValue(JSONObject jo, String valueString){
		// Also swallows the lookup error; the boxed result is unboxed by the boolean setters, and
		// a missing key looks the same as a stored false.
		Boolean result = false;
		try{
			result = jo.getBoolean(valueString);
		}catch(JSONException e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 我的学习中心返回结果
	 * @throws Exception
	 */
	public static StudyCenterInfo GetStudyInfo(String jsonString) throws Exception{
		// All five fields are read with strict getters, so any missing key throws and no partial
		// StudyCenterInfo is returned.
		StudyCenterInfo studyInfo = new StudyCenterInfo();
		JSONObject jsonObjs = new JSONObject(jsonString);
		
		studyInfo.setUsername(jsonObjs.getString("username"));
		studyInfo.setMyFavoriteTotalCount(jsonObjs.getString("myFavoriteTotalCount"));
		studyInfo.setOptionalCourseTotalCount(jsonObjs.getString("optionalCourseTotalCount"));
		studyInfo.setCustomCourseTotalCount(jsonObjs.getString("customCourseTotalCount"));
		studyInfo.setPhotoUrl(jsonObjs.getString("photoUrl"));
		
		return studyInfo;
	}
	
	
	/**解析课程详情的json*/
	public static CourseInfo CourseInfoJson(String jsonString)throws Exception {
			// The input is parsed again for each section; overviewInfo and descriptionInfo are
			// required objects.
			JSONObject jsonobj_overviewInfo = new JSONObject(jsonString).getJSONObject("overviewInfo");
			CourseInfo courseInfo = new CourseInfo();
			courseInfo.setId(jsonobj_overviewInfo.getString("id"));
			courseInfo.setCourseTitle(jsonobj_overviewInfo.getString("courseTitle"));
			courseInfo.setOwner(jsonobj_overviewInfo.getString("owner"));
			courseInfo.setPhotoUrl(jsonobj_overviewInfo.getString("photoUrl"));
			courseInfo.setCoursePhoto(jsonobj_overviewInfo.getString("coursePhotoUrl"));
			// createTime must be numeric and is read as a long; price is read as a double and the
			// three flags as booleans.
			courseInfo.setCreateTime(jsonobj_overviewInfo.getLong("createTime"));
			courseInfo.setCourseType(jsonobj_overviewInfo.getString("courseType"));
			courseInfo.setTotalLength(jsonobj_overviewInfo.getString("totalLength"));
			courseInfo.setStudyTimes(jsonobj_overviewInfo.getString("studyTimes"));
			courseInfo.setCommentCnt(jsonobj_overviewInfo.getString("commentCnt"));
			courseInfo.setCanRead(jsonobj_overviewInfo.getBoolean("canRead"));
			courseInfo.setPrice(jsonobj_overviewInfo.getDouble("price"));
			courseInfo.setExternalLink(jsonobj_overviewInfo.getBoolean("isExternalLink"));
			courseInfo.setFree(jsonobj_overviewInfo.getBoolean("isFree"));
			//snapshotId可能不存在，需要先判断
			if (jsonobj_overviewInfo.has("snapshotId")) {
				courseInfo.setSnapshotId(jsonobj_overviewInfo.getString("snapshotId"));
			}
			//threewinType可能不存在，需要先判断
			if (jsonobj_overviewInfo.has("threewinType")) {
				courseInfo.setThreewinType(jsonobj_overviewInfo.getString("threewinType"));
			}
			
			//description
			JSONObject jsonobj_descriptionInfo = new JSONObject(jsonString).getJSONObject("descriptionInfo");
			courseInfo.setFTopicTitle(jsonobj_descriptionInfo.getString("FTopicTitle"));
			courseInfo.setTTopicTitle(jsonobj_descriptionInfo.getString("TTopicTitle"));
			courseInfo.setSTopicTitle(jsonobj_descriptionInfo.getString("STopicTitle"));
			courseInfo.setDescription(jsonobj_descriptionInfo.getString("description"));
			//tags
			courseInfo.setTags(jsonobj_descriptionInfo.getString("tags"));
			
			//json数据有两种结构：子课程列表或课程内容列表
			if (new JSONObject(jsonString).has("childrenCourseList")) {
				JSONObject jsonobj_childrenCourseList = new JSONObject(jsonString).getJSONObject("childrenCourseList");
				// A null list leaves the children list unset and falls through to the final
				// return, e.g. {"list":null} gives a CourseInfo with only overview and description
				// fields.
				if (!jsonobj_childrenCourseList.isNull("list")) {
					//children course
					JSONArray jsonArray = jsonobj_childrenCourseList.getJSONArray("list");
					List<ChildrenCourse> childrenCourses = new ArrayList<ChildrenCourse>();
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each element must be an object; opt returns it untyped, and any other
						// type would fail the cast.
						JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
						ChildrenCourse childrencourse = new ChildrenCourse();
						childrencourse.setId(jsonObject.getString("id"));
						childrencourse.setCourseTitle(jsonObject.getString("courseTitle"));
						childrencourse.setDescription(jsonObject.getString("description"));
						childrencourse.setPhotoUrl(jsonObject.getString("photoUrl"));
						childrencourse.setCourseType(jsonObject.getString("courseType"));
						childrenCourses.add(childrencourse);
					}
					courseInfo.setChildrenCourseLists(childrenCourses);
					return courseInfo;
				}
			}else{
				// Compares the value's text form with "null", so a JSON null here skips content
				// parsing and the content list stays unset.
				if (!new JSONObject(jsonString).getString("courseContentList").equals("null")) {
					//children content
					JSONObject jsonobj_courseContentList = new JSONObject(jsonString).getJSONObject("courseContentList");
					if (!jsonobj_courseContentList.isNull("list")) {
						JSONArray jsonArray = jsonobj_courseContentList.getJSONArray("list");
						List<CourseContent> courseContents = new ArrayList<CourseContent>();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
							CourseContent coursecontent = new CourseContent();
							coursecontent.setContentType(jsonObject.getString("contentType"));
							coursecontent.setId(jsonObject.getString("id"));
							coursecontent.setContentTitle(jsonObject.getString("contentTitle"));
							coursecontent.setTimesLeft(jsonObject.getString("timesLeft"));
							//convertStatus可能不存在，需要先判断
							if (jsonObject.has("convertStatus")) {
								coursecontent.setConvertStatus(jsonObject.getString("convertStatus"));
							}
							courseContents.add(coursecontent);
						}
						courseInfo.setCourseContentLists(courseContents);
						return courseInfo;
					}
				}
			}
		// Reached when the chosen list is null or courseContentList is null; the result then
		// carries no child or content list.
		return courseInfo;
	}
	
}
