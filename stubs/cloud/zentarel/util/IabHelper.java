// Stand-in for the in-app billing helper: empty, as nothing here buys; the app stays unpaid.
package cloud.zentarel.util;

public class IabHelper {
}
