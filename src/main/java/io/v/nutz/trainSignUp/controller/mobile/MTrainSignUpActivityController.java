/*
 * Serves the mobile training sign-up pages and their JSON endpoints: listing and showing
 * activities and courses, offering time slots with remaining places, validating and recording
 * sign-ups, cancelling them and recording check-in. Queries and writes go either to
 * TrainSignUpActivityService or straight through the Nutz Dao, filtered by the logged-in user read
 * from ShiroUtil. validateSignUp runs a fixed chain of checks and returns the first failure, or
 * null when every check passes. One fair lock is shared by doSignUp, validateSignUp,
 * validateSourceSignUp and codeSign, so within this bean instance those four bodies never run at
 * the same time.
 */
package io.v.nutz.trainSignUp.controller.mobile;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.wizzer.framework.base.Result;

import io.v.nutz.activity.models.ActivityUserScope;
import io.v.nutz.annontation.ViReturn;
import io.v.nutz.data.service.MatchConditionStructureService;
import io.v.nutz.modules.models.PageForm;
import io.v.nutz.trainSignUp.models.TrainSignUpActivity;
import io.v.nutz.trainSignUp.models.TrainSignUpActivityCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpCourse;
import io.v.nutz.trainSignUp.models.TrainSignUpUser;
import io.v.nutz.trainSignUp.models.TrainSignUpUserCourse;
import io.v.nutz.trainSignUp.service.TrainSignUpActivityService;
import io.v.nutz.web.commons.utils.ShiroUtil;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.shiro.authz.annotation.RequiresAuthentication;
import org.nutz.dao.Chain;
import org.nutz.dao.Cnd;
import org.nutz.dao.Dao;
import org.nutz.integration.jedis.RedisService;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.lang.Lang;
import org.nutz.lang.util.NutMap;
import org.nutz.mvc.annotation.At;
import org.nutz.mvc.annotation.GET;
import org.nutz.mvc.annotation.Ok;
import org.nutz.mvc.annotation.POST;
import org.nutz.mvc.annotation.Param;

@IocBean
@At("/platform/mobile/trainSignUpActivity")
public class MTrainSignUpActivityController {

    private final static String REDIS_KEY_PREFIX = "m_train_sign_up_activity";
    /**
     * Fair mode hands the lock to waiting threads in arrival order. The four locking endpoints
     * share this one instance.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    @Inject
    private Dao dao;

    @Inject
    private TrainSignUpActivityService trainSignUpActivityService;

    @Inject
    private RedisService redisService;

    @Inject
    private MatchConditionStructureService matchConditionStructureService;

    /**
     * The three view handlers have empty bodies; the Ok annotation only renders the named Beetl
     * template.
     */
    @At("/trainList")
    @Ok("beetl:/mobile/train/trainList.html")
    @RequiresAuthentication
    public void trainList(){

    }
    @At("/trainInfo")
    @Ok("beetl:/mobile/train/trainInfo.html")
    @RequiresAuthentication
    public void trainInfo(){

    }
    @At("/activityInfo")
    @Ok("beetl:/mobile/train/activityInfo.html")
    @RequiresAuthentication
    public void activityInfo(){

    }

    @At
    @Ok("json:full")
    @POST
    @ViReturn
    @RequiresAuthentication
    public Object pageData(PageForm pageForm,
                           @Param(value = "activityStatus") int activityStatus,
                           @Param(value = "year") Integer year,
                           @Param(value = "type") String type,
                           @Param(value = "id") String id){


        // Forwards the paging form and the year, status, type and id filters unchanged to the
        // service's mobile paging query.
        return trainSignUpActivityService.mPageData(pageForm, year,activityStatus,type,id);
    }

    @At
    @Ok("json:full")
    @GET
    @ViReturn
    @RequiresAuthentication
    public Object findOne(@Param("id") String id,@Param(value = "tabIndex") Integer tabIndex){
        // When tabIndex is absent or not positive, the condition stays empty and the service gets
        // no extra course filter.
        Cnd cnd = Cnd.NEW();
        // With a positive tabIndex, only the courses the current user signed up for in this
        // activity are kept: their ids are collected from TrainSignUpUser rows and added as an
        // "in" filter.
        if(tabIndex != null && tabIndex > 0){
            // 查询我的报名课程
            List<TrainSignUpUser> mySignCourseList = dao.query(TrainSignUpUser.class,
                Cnd.where("userId", "=", ShiroUtil.getPrincipalProperty("id"))
                    .and("activityId", "=", id));
            List<String> mySignCourseIdList = mySignCourseList.stream()
                .map(TrainSignUpUser::getCourseId)
                .collect(Collectors.toList());

            cnd.and("id","in",mySignCourseIdList);
        }

        NutMap nutMap =  trainSignUpActivityService.findOne(id,cnd);

        // For each limited-application course the user has signed up for, the displayed time name
        // becomes the booked slot, e.g. a 09:00–10:30 slot gives "09:00至10:30段". This expects a
        // matching sign-up row and slot to exist.
        List<TrainSignUpCourse>  courseList = nutMap.getAsList("courseList",TrainSignUpCourse.class);
        courseList.forEach(v ->{
            if(v.getCourseIsLimitApply() != null && v.getCourseIsLimitApply() && v.getIsSign()){
                TrainSignUpUser signUser = dao.fetch(TrainSignUpUser.class, Cnd.where("courseId", "=", v.getId()).and("userId", "=", ShiroUtil.getUserId()));
                TrainSignUpActivityCourse course = dao.fetch(TrainSignUpActivityCourse.class, signUser.getActivityCourseId());
                v.setCourseTimeName(DateUtil.format(course.getCourseStartTime(), "HH:mm") +  "至"  +  DateUtil.format(course.getCourseEndTime(), "HH:mm") + "段");
            }
        });

        return nutMap;
    }

    //获取课程指定时间段
    @At
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object getCourseTimeSelectList(String courseId){
        // Loads every time slot of the course and every user booking of it, then groups the
        // bookings by slot id so each slot's taken places can be counted.
        List<TrainSignUpActivityCourse> courseList = dao.query(TrainSignUpActivityCourse.class,
        Cnd.where("courseId", "=",courseId));

        List<TrainSignUpUserCourse>  applyUserList = dao.query(TrainSignUpUserCourse.class,
            Cnd.where("courseId","=",courseId));

        Map<String,List<TrainSignUpUserCourse>> collectMap = applyUserList
            .stream()
            .collect(Collectors.groupingBy(TrainSignUpUserCourse::getActivityCourseId));


        return courseList.stream().map(v ->{
            String id =  v.getId();
            NutMap nutMap = NutMap.NEW();

            // Remaining places are the slot limit minus its bookings, or the full limit when the
            // slot has none. For example, limit 20 with 5 bookings gives 15 and the text
            // "08:00至09:00段（剩15)".
            int remainingNum = v.getCourseLimitNum();
            List<TrainSignUpUserCourse> trainSignUpUserCourses = collectMap.get(id);
            if(Lang.isNotEmpty(trainSignUpUserCourses)){
                remainingNum = v.getCourseLimitNum() - trainSignUpUserCourses.size();
            }

            nutMap.put("remainingNum",remainingNum);
            nutMap.put("text",DateUtil.format(v.getCourseStartTime(), "HH:mm") + "至" + DateUtil.format(v.getCourseEndTime(), "HH:mm") + "段（剩"+remainingNum+")");
            nutMap.put("value",id);

            return  nutMap;
        }).filter(v -> v.getInt("remainingNum") != 0).collect(Collectors.toList());
    }

    @At
    @Ok("json:full")
    @POST
    @RequiresAuthentication
    public Object doSignUp(TrainSignUpUser trainSignUpUser){
        try{
            // The lock is taken inside try and released in finally. Any exception from the service
            // is printed and turned into a generic failure result.
            lock.lock();
            trainSignUpActivityService.doSignUp(trainSignUpUser);

            return Result.success("报名成功");
        }catch (Exception e){
            e.printStackTrace();
            return Result.error("报名失败");
        }finally {
            lock.unlock();
        }
    }

    @At
    @Ok("json:full")
    @POST
    @ViReturn
    @RequiresAuthentication
    public Object cancelSignUp(@Param("activityId") String activityId,@Param("courseId") String courseId){
       // Deletes the user's rows for this activity and course from both sign-up tables, course
       // bookings first, and returns null.
       String userId = ShiroUtil.getPrincipalProperty("id").toString();

        dao.clear("train_sign_up_user_course", Cnd.where("activityId", "=", activityId).and("courseId","=",courseId).and("userId","=",userId));
        dao.clear("train_sign_up_user", Cnd.where("activityId", "=", activityId).and("courseId","=",courseId).and("userId","=",userId));

       return null;
    }



    @At
    @Ok("json:full")
    @POST
    @ViReturn
    @RequiresAuthentication
    public Object doQd(@Param("id") String id,@Param("courseId") String courseId,@Param("point") Double[] points){

        TrainSignUpCourse course = dao.fetch(TrainSignUpCourse.class, courseId);
        course.getCourseLocationCoordinates();



        // The check-in itself is delegated to the service using only the record id.
        trainSignUpActivityService.doQd(id);
        return null;
    }

    @At
    @Ok("json:full")
    @GET
    @ViReturn
    @RequiresAuthentication
    public Object getQdInfoList(@Param("activityId") String activityId){



      // Returns the current user's check-in records for the given activity.
      return   trainSignUpActivityService.
          qdInfoByUserId((String)ShiroUtil.getPrincipalProperty("id"),activityId);
    }

    @At
    @Ok("json:full")
    @GET
    @ViReturn
    @RequiresAuthentication
    public Object getActivityCnd(@Param("activityId") String activityId){

        // Returns the sign-up conditions the service defines for the activity.
        return   trainSignUpActivityService.getActivityCnd(activityId);
    }


    @At
    @Ok("json:full")
    @POST
    @ViReturn
    @RequiresAuthentication
    public Object validateSignUp(String courseId,
                                 @Param(value = "cndId")String cndId,
                                 @Param(value = "currentFamilyNumber")Integer currentFamilyNumber){
        try{
            lock.lock();

            // Returning from inside the try still runs the finally block, so the lock is released
            // on every early exit.
            if(StrUtil.isBlank(courseId)){
                return Result.error("缺少参数");
            }

            TrainSignUpCourse course = dao.fetch(TrainSignUpCourse.class, courseId);
            // The course and its activity are fetched by id. A missing course throws, and the
            // catch reports "报名失败".
            TrainSignUpActivity activity = dao.fetch(TrainSignUpActivity.class, course.getActivityId());

            //判断人员
            int count = dao.count(ActivityUserScope.class,
                Cnd.where("groupId", "=", activity.getActivityGroupId()).and("userId","=", ShiroUtil.getUserId()));

            if(count == 0){
                return Result.error("您不在报名人员范围内");
            }
            //判断时间
            if(DateUtil.compare(new Date(),activity.getActivitySignUpStartTime(),"yyyy-MM-dd HH:mm:ss") < 0){
                return Result.error("报名未开始");
            }

            if(DateUtil.compare(new Date(),activity.getActivitySignUpEndTime(),"yyyy-MM-dd HH:mm:ss") > 0){
                return Result.error("报名已结束");
            }

            //判断条件信息
            if(StrUtil.isNotBlank(cndId)){
                NutMap nutMap = trainSignUpActivityService.validConditionStructure(cndId);

                if(!nutMap.getBoolean("flag")){
                    return Result.error("报名条件："+nutMap.getString("msg"));
                }
            }

            //判断当前时段是否报名
            boolean courseByUser = trainSignUpActivityService.isSignCourseByUser(courseId,ShiroUtil.getPlatformUid());

            // Rejects a second sign-up for the same course by this platform user.
            if(courseByUser){
                return Result.error("您已报过该活动");
            }

            //判断整个类型的活动是否报名已满
           boolean signFull = trainSignUpActivityService.isSignFull(courseId,currentFamilyNumber);

            if(signFull){
                return Result.error("当前报名人数已满");
            }

            //判断是否重复报类型的活动，无法再次报名
            boolean signCourse = trainSignUpActivityService.isSignCourse(courseId,activity.getId());

            // A false result means the user has reached the type limit. Activities with
            // restrictLimit 3 report the activity name and its limitNum, and all others get a
            // fixed message.
            if(!signCourse){
                if(activity.getRestrictLimit() != 3){
                    return Result.error("您选择的类型的活动已达上限，不能再报该类型的活动了，但您仍可报名参加“美味下午茶品鉴”活动");
                }else{
                    return Result.error(activity.getActivityName()+"限制报"+activity.getLimitNum()+"个活动，已达上限");
                }
            }

           boolean signFullByUnionId =  trainSignUpActivityService.isSignFullByUnionId(courseId,currentFamilyNumber);
            // A separate quota check for the user's branch union, also taking the family number
            // into account.
            if(signFullByUnionId){
                return Result.error("该活动您所在的分工会名额已报满");
            }


            // In reserve mode 2 without a family number, existing sign-ups plus this one are
            // compared with the course capacity. With capacity 30 and 30 rows, 31 exceeds it and
            // code 3 marks the sign-up as waitlisted rather than refused.
            if(course.getReserveMode() == 2 && currentFamilyNumber == null){
                List<TrainSignUpUser> signUpUsers = dao.query(TrainSignUpUser.class, Cnd.where("courseId", "=", courseId));

                int hasRegisterNum = signUpUsers.size() + 1;

                if(hasRegisterNum > course.getCoursePeopleNumber()){
                    return Result.error(3,"您当前的报名为候补报名状态");
                }

            }



            // Null tells the caller that every check passed.
            return null;
        }catch (Exception e){
            e.printStackTrace();
            return Result.error("报名失败");
        }finally {
            lock.unlock();
        }
    }

    @At
    @Ok("json:full")
    @RequiresAuthentication
    public Object validateSourceSignUp(String activityCourseId){
        try{
            lock.lock();
            int count = dao.count(TrainSignUpUserCourse.class, Cnd.where("activityCourseId", "=", activityCourseId));
            TrainSignUpActivityCourse course = dao.fetch(TrainSignUpActivityCourse.class, activityCourseId);
            Integer courseLimitNum = course.getCourseLimitNum();

            // Current bookings of the slot plus the new one must not exceed its limit. With limit
            // 10, 9 bookings pass (10) and 10 bookings fail (11).
            if(count + 1 > courseLimitNum){
                return Result.error("该时间段名额已报满，请选择其他时段报名");
            }else{
                return Result.success();
            }
        }catch (Exception e){
            e.printStackTrace();
            return Result.error("报名失败");
        }finally {
            lock.unlock();
        }
    }

    @At
    @Ok("json:full")
    @ViReturn
    @RequiresAuthentication
    public Object codeSign (String id,String codeCourseId,String clickCourseId){
        try{
            lock.lock();
            // Both ids are required and must be equal: the course id read from the scanned code
            // has to match the course the user tapped.
            if(StrUtil.isBlank(codeCourseId) || StrUtil.isBlank(clickCourseId)){
                return Result.error("签到失败，没有获取到扫描信息");
            }

            if(!codeCourseId.equals(clickCourseId)){
                return Result.error("签到失败，二维码与您当前签到信息不符");
            }



            String userId = ShiroUtil.getPrincipalProperty("id").toString();

            // Marks attendance and stamps the time only on the booking matching the record id, the
            // current user and the course. Zero updated rows means no such booking and is reported
            // as a mismatch.
            int count = dao.update(TrainSignUpUserCourse.class,Chain.make("isAttend",true).add("attendTime",new Date()),Cnd.where("id", "=", id).and("userId","=",userId).and("courseId","=",codeCourseId));

            return count > 0 ? null : Result.error("签到失败，二维码与您当前签到信息不符");
        }catch (Exception e){
            e.printStackTrace();
            return Result.error("签到失败");
        }finally {
            lock.unlock();
        }
    }


}
