/*
 * Works out who the current user is from domain settings and returns their id and display name, or
 * a shared anonymous user when no id is found. The newer settings "userId" and "userName" hold
 * expressions that begin with "request." or "session.". These are evaluated against the servlet
 * request by getUserInfo, or against an IContext by getUser. When that yields no id, getUser falls
 * back to getUserOldVer, which reads the older "user.pass.method" family of settings. Method
 * chains in those settings are invoked by reflection.
 */
package com.dc.bicenter.frontend.report.freereport;

import com.dc.bicenter.LoggerAgent;
import com.dc.bicenter.core.BicenterException;
import com.dc.bicenter.interact.IBicenter;
import com.dc.bicenter.interact.IContext;
import com.dc.bicenter.util.ObjectUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class UserDetecter{
    /**
     * One shared instance is returned whenever no id can be resolved, so every anonymous lookup
     * gets the same object.
     */
    private static final UserInfo anonymousUser=new UserInfo("anonymouse", "匿名用户");
    /**
     * Id and name pair returned by every lookup; userId and userName below read the fields
     * directly.
     */
    public static class UserInfo{
        UserInfo(String userId, String userName){
            this.userId=userId;
            this.userName=userName;
        }
        String userId;
        String userName;
        public String getId(){
            return userId;
        }
        public String getName(){
            return userName;
        }
    }
    
    /**
     * Unlike getUser, a missing id goes straight to the anonymous user and the older settings are
     * never consulted.
     */
    public static UserInfo getUserInfo(HttpServletRequest req, IContext ctx){
        String userIdMethondPassed=DomainSettingManager.getSetting(null, "userId");
        String userNameMethondPassed=DomainSettingManager.getSetting(null, "userName");
        String userId=null;
        String userName=null;
        if(!StringUtil.isNullOrBlank(userIdMethondPassed)){
            userId=getValueFromRequest(req, userIdMethondPassed);
        }
        if(userId==null){
            return anonymousUser;
        }
        // The id doubles as the name when no "userName" expression is configured; a configured
        // expression that yields blank text asks the user info provider instead, passing a null
        // context.
        userName=userId;
        if(!StringUtil.isNullOrBlank(userNameMethondPassed)){
            userName=getValueFromRequest(req, userNameMethondPassed);
            if(StringUtil.isNullOrBlank(userName)){
                userName=getUserInfoProvider().getName(userId, null);
            }
        }
        return new UserInfo(userId, userName);
    }
        
    /**
     * The "request." or "session." prefix is matched case-insensitively and removed, and the rest
     * is handed to ObjectUtil.callMethodsWithParameters against the request or the session.
     * getSession(false) never creates a session, so a missing session, like any other prefix,
     * yields null. Any exception is logged and also yields null.
     */
    private static String getValueFromRequest(HttpServletRequest req, String methodCalls){
        String methodsTmp = null;
        String rtnVal=null;
        try{
            if(methodCalls.toLowerCase().startsWith("request.")){    
                methodsTmp = methodCalls.substring("request.".length());
                rtnVal=(String)ObjectUtil.callMethodsWithParameters(methodsTmp, req);
            }else if(methodCalls.toLowerCase().startsWith("session.")&&null!=req.getSession(false)){
                methodsTmp=methodCalls.substring("session.".length());
                rtnVal=(String)ObjectUtil.callMethodsWithParameters(methodsTmp, req.getSession(false));
            }
        }catch(Exception ex){
            LoggerAgent.error(UserDetecter.class, "error has ocure when get userInfo by userId setting");
        }
        return rtnVal;
    }

    /**
     * Same prefixes as getValueFromRequest, but values are read through the context; failures are
     * logged and return null.
     */
    private static String getValueFromContext(String methodCalls, IContext ctx){
        String realSrc=methodCalls.trim();
        String rtnVal=null;
        try{
            if(realSrc.toLowerCase().startsWith("request.")){    
                // For request expressions only the first parameter name counts, and it is read as
                // a request parameter.
                String paraName=getFirstParamName(realSrc);
                if(paraName!=null){
                    rtnVal=ctx.getRequestParameter(paraName);
                }
            }else if(realSrc.toLowerCase().startsWith("session.")){
                String varName=getFirstParamName(realSrc);
                if(varName!=null){
                    Object obj=ctx.getSessionParameter(varName);
                    // Everything after the first ")" is a method chain to run on the session
                    // value, e.g. "session.getAttribute(user).getName()" leaves ".getName()", then
                    // "getName()".
                    String methodsWithParams=realSrc.substring(realSrc.indexOf(")")+1);
                    if(methodsWithParams.startsWith(".")){
                        methodsWithParams=methodsWithParams.substring(1);
                    }
                    if(methodsWithParams.length()>0){
                        rtnVal=(String)ObjectUtil.callMethodsWithParameters(methodsWithParams, obj);
                    }else{
                        // Without a trailing chain, the session value itself must be a String.
                        rtnVal=(String)obj;
                    }
                }
            }
        }catch(Exception ex){
            LoggerAgent.error(UserDetecter.class, "error has ocure when get userInfo by userId setting");
        }
        return rtnVal;
    }
    
    public static UserInfo getUser(IContext ctx){
        String userIdMethondPassed=DomainSettingManager.getSetting(null, "userId");
        String userNameMethondPassed=DomainSettingManager.getSetting(null, "userName");
        String userId=null;
        String userName=null;
        if(!StringUtil.isNullOrBlank(userIdMethondPassed)){
            userId=getValueFromContext(userIdMethondPassed, ctx);
        }
        if(userId!=null){
            userName=userId;
            if(!StringUtil.isNullOrBlank(userNameMethondPassed)){
                userName=getValueFromContext(userNameMethondPassed, ctx);
                if(StringUtil.isNullOrBlank(userName)){
                    userName=getUserInfoProvider().getName(userId, null);
                }
            }
        }
        if(userId!=null){
            return new UserInfo(userId, userName);
        }else{
            // A null id here means the new-style settings gave nothing, so the older settings
            // decide, possibly still ending at the anonymous user.
            return getUserOldVer(ctx);
        }
    }
    
    /**获取登入用户，返回用户ID与用户名称*/
    public static UserInfo getUserOldVer(IContext ctx) {
        String userPasingMethod=DomainSettingManager.getSetting(null, "user.pass.method"); 
        String userIdKey=DomainSettingManager.getSetting(null, "userid.pass.key");
        String userNameKey=DomainSettingManager.getSetting(null, "username.pass.key");
        String userSessionBeanKey=DomainSettingManager.getSetting(null, "user.session.bean.key");
        String sessionBeanCalss=DomainSettingManager.getSetting(null, "user.session.bean");
        String userIdGetMethod=DomainSettingManager.getSetting(null, "user.session.bean.id.method");
        String userNameGetMethod=DomainSettingManager.getSetting(null, "user.session.bean.name.method");
        // The mode setting picks request, session or customer handling; blank or unrecognised
        // modes, and "customer", end at the anonymous user.
        if(StringUtil.isNullOrBlank(userPasingMethod)){
            return anonymousUser;
        }
        if("request".equalsIgnoreCase(userPasingMethod)){
            if(StringUtil.isNullOrBlank(userIdKey)){
                return anonymousUser;
            }
            // A "uid" context attribute takes precedence; it is paired with the "uname" attribute,
            // which is not checked for blank.
            if(StringUtil.isNullOrBlank((String)ctx.getAttribute("uid"))){
                String id=(String)ctx.getRequestParameter(userIdKey.trim());
                if(id==null){
                    return anonymousUser;
                }
                // A non-null name key reads the name from the request, even if that gives null;
                // without a key the provider is asked using this context.
                return new UserInfo(id,
                    userNameKey!=null?ctx.getRequestParameter(userNameKey.trim())
                    :getUserInfoProvider().getName(id, ctx));
            }else{
                return new UserInfo((String)ctx.getAttribute("uid"),(String)ctx.getAttribute("uname"));
            }
        }else if("session".equalsIgnoreCase(userPasingMethod)){
            // Bean mode: the session holds an object, and both id and name come from method chains
            // run on it.
            if(sessionBeanCalss!=null&&userSessionBeanKey!=null){
                try{
                    Object object=ctx.getSessionParameter(userSessionBeanKey);
                    if(object==null){
                        return anonymousUser;
                    }
                    // The first method in each chain is looked up on this named class, so the
                    // session object must be an instance of it.
                    Class cl=Class.forName(sessionBeanCalss);
                    String id=(String)invokeMethodChain(userIdGetMethod, object, cl);
                    if(id==null){
                        return anonymousUser;
                    }
                    String name=(String)invokeMethodChain(userNameGetMethod, object, cl);
                    return new UserInfo(id,name);
                }catch(Throwable ex){
                    throw new BicenterException("取Fintelligen用户名出错！", ex);
                }
            }else{
                String id=null;
                try{
                    // A null userIdKey makes trim throw; the catch prints it and the method then
                    // returns the anonymous user.
                    id=(String)ctx.getSessionParameter(userIdKey.trim());
                    if(id==null){
                        return anonymousUser;
                    }
                    return new UserInfo(id,
                        userNameKey!=null?(String)ctx.getSessionParameter(userNameKey.trim())
                        :getUserInfoProvider().getName(id, ctx));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        }else if("customer".equalsIgnoreCase(userPasingMethod)){
            
        }
        return anonymousUser;
    }
    
    /**
     * Calls each named no-argument public method in turn, feeding each result to the next. A null
     * result stops the chain and is returned, and an empty chain returns null.
     */
    private static Object invokeMethodChain(String getCalls, Object firstObj, Class firstClass) throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        Object objTmp=firstObj;
        Class clTmp=firstClass;
        Method method=null;
        List<String> methodNames=splitMethodChain(getCalls);
        Object rtn=null;
        for(String methodName:methodNames){
            method=clTmp.getMethod(methodName);
            rtn=method.invoke(objTmp);
            if(rtn==null){
                break;
            }
            // Later lookups use the runtime class of the previous result, not a declared type.
            clTmp=rtn.getClass();
            objTmp=rtn;
        }
        return rtn;
    }
    
    public static String userId(IContext ctx){
        return UserDetecter.getUser(ctx).userId;
    }
    
    public static String userName(IContext ctx){
        return UserDetecter.getUser(ctx).userName;
    }
    
    private static IBicenter.UserInfoProvider getUserInfoProvider(){
        return InterfaceManager.getUserInfoProvider();
    }
    
    /**
     * Splits a chain such as "getUser().getId()" into the segments "getUser()" and "getId()". Each
     * segment is a name and an argument list without nested parentheses. Each is cut at "(" to
     * "getUser" and "getId", so arguments are dropped.
     */
    private static List<String> splitMethodChain(String methodsChain){
        String[] methodArray=StringUtil.greps(methodsChain, "[^)(.]+[(][^)()]*[)]");
        List<String> nameList=new LinkedList();
        for(String method: methodArray){
            int idx=method.indexOf("(");
            if(idx>0){
                method=method.substring(0, idx);
            }
            nameList.add(method);
        }
        return nameList;
    }

    /**
     * True when the new "userId" expression starts with "request" (case-insensitive), otherwise
     * when the old mode is "request".
     */
    public static boolean isRequetMethod() {
        String userIdMethondPassed=DomainSettingManager.getSetting(null, "userId");
        if(!StringUtil.isNullOrBlank(userIdMethondPassed)){
            return userIdMethondPassed.trim().toLowerCase().startsWith("request");
        }
        return "request".equalsIgnoreCase(DomainSettingManager.getSetting(null, "user.pass.method"));
    }
    
    /**
     * Gives the request parameter or session variable name that carries the user id, from the new
     * expression when present, else from the old key setting.
     */
    public static String getKey() {
        String userIdMethondPassed=DomainSettingManager.getSetting(null, "userId");
        if(!StringUtil.isNullOrBlank(userIdMethondPassed)){
            return getFirstParamName(userIdMethondPassed);
        }
        return DomainSettingManager.getSetting(null, "userid.pass.key");
    }
    
    /**
     * Only the first entry the parsed map yields is examined; if its method has no parameters the
     * result is null.
     */
    private static String getFirstParamName(String methodsWithParams){
        Map<String, ObjectUtil.Parameter[]> methodParams=ObjectUtil.parseMethodDetail(methodsWithParams);
        String key=null;
        for(ObjectUtil.Parameter[] params:methodParams.values()){
            if(params.length>0){
                key=((ObjectUtil.Parameter)params[0]).getParaName();
                break;
            }
            break;
        }
        return key;
    }
}
