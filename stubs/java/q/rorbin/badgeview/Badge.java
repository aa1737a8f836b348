// Stand-in for the QBadgeView library's Badge: the handle bindTarget returns, through which
// the app sets the number shown on the target.
package q.rorbin.badgeview;

public interface Badge {
    // Shows the number on the target; 0 (or less) hides the badge.
    void setBadgeNumber(int number);
}
