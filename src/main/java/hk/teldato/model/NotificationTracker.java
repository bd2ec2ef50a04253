/*
 * Tracks the notifications posted for each publication so they can later be cancelled as a group.
 * publicationCodes and pageGroups are parallel lists: the page ids for publicationCodes.get(i)
 * live in pageGroups.get(i). Each notification id is the hashCode of the package name, publication
 * code and page id joined together, so cancelling can rebuild the ids from the stored pages. List
 * updates run under the instance lock, and the system notify call is made after the lock is
 * released.
 */
package hk.teldato.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;

import cc.on.epaper.MyApplication;

import java.util.ArrayList;
import java.util.List;

public final class NotificationTracker {
    
    private static volatile NotificationTracker instance;
    public NotificationManager notificationManager;
    public List<Integer> notificationIds;
    public List<String> publicationCodes;
    public List<List<String>> pageGroups;
    public List<Integer> pendingIds;
    
    private NotificationTracker() {
        this.notificationManager = (NotificationManager) MyApplication.getAppContext().getSystemService(Service.NOTIFICATION_SERVICE);
        this.notificationIds = new ArrayList<Integer>();
        this.publicationCodes = new ArrayList<String>();
        this.pageGroups = new ArrayList<List<String>>();
        this.pendingIds = new ArrayList<Integer>();
    }

    /**
     * Creates the tracker lazily on the first call, which needs the application context to exist.
     */
    public static NotificationTracker getInstance() {
        if(instance == null) {
            instance = new NotificationTracker();
        }
        return instance;
    }
    
    public final void showNotification(String publicationCode, String pageId, Notification notification) {
        Integer id;
        synchronized(this) {
            if(!publicationCodes.contains(publicationCode)) {
                publicationCodes.add(publicationCode);
            }
            int publicationIndex = publicationCodes.indexOf(publicationCode);

            // A newly added code sits at index pageGroups.size(), so the else branch appends its
            // group and keeps both lists aligned. A known code reuses its group and skips
            // duplicate page ids.
            if(publicationIndex < pageGroups.size()) {
                List<String> pageList = pageGroups.get(publicationIndex);
                if(!pageList.contains(pageId)){
                    pageList.add(pageId);
                }
            } 
            else {
                List<String> newList = new ArrayList<String>();
                newList.add(pageId);
                pageGroups.add(newList);
            }

            id = (MyApplication.getAppContext().getPackageName() + publicationCode + pageId).hashCode();
            if(!notificationIds.contains(id)) {
                notificationIds.add(id);
            }
            if(pendingIds.contains(id)){
                // id is an Integer, so remove deletes that value instead of treating it as a list
                // index.
                pendingIds.remove(id);
            }
        }
        notificationManager.notify(id.intValue(), notification);
    }
    
    /**
     * Cancels every notification recorded for the publication and forgets its code and pages; an
     * unknown code does nothing.
     */
    public final void cancelNotifications(String publicationCode) {
        synchronized(this) {
            int publicationIndex = publicationCodes.indexOf(publicationCode);
            if(publicationIndex >= 0) {
                List<String> pageList = pageGroups.get(publicationIndex);
                for(String pageId : pageList) {
                    Integer id = (MyApplication.getAppContext().getPackageName() + publicationCode + pageId).hashCode();
                    notificationManager.cancel(id.intValue());
                    notificationIds.remove(id);
                }
                pageGroups.remove(pageList);
                publicationCodes.remove(publicationCode);
            }
        }
    }
}
