/*
 * Singleton holding at most one external log listener. QNLogUtils.logAndWrite reads it on every
 * call, so setting it to null sends messages back to the log file.
 */
package com.dravanex.qnble.utils;

public class QNExternalLogManager {

    private QNExternalLogListener qnExternalLogListener;


    //内部类方式 单例
    private static class SingletonHolder {
        private static QNExternalLogManager instance = new QNExternalLogManager();
    }




    private QNExternalLogManager(){
    }

    public static QNExternalLogManager getInstance() {
        return SingletonHolder.instance;
    }


    public QNExternalLogListener getQnExternalLogListener() {
        return qnExternalLogListener;
    }

    public void setQnExternalLogListener(QNExternalLogListener qnExternalLogListener) {
        this.qnExternalLogListener = qnExternalLogListener;
    }

}
