/*
 * Integer-list statistics: a plain mean, a filter that keeps values within 10% of the maximum, and
 * a mean of values taken as percentages of the largest positive one.
 */
package open.menthal.utils;

import java.util.ArrayList;
import java.util.Collections;

public class MathStatisticsUtils {

    public static double average(ArrayList<Integer> data) {
        int sum = 0;
        for(Integer number : data){
            sum = sum + number;
        }
        // An empty list yields 0 rather than NaN; for example, [1, 2] gives 1.5.
        if(data.size()==0){
            return 0;
        }
        return (double) sum / data.size();
    }

    public static ArrayList<Integer> removeOutliersPercentage(ArrayList<Integer> valuesList){
        ArrayList<Integer> list = new ArrayList<>();
        // Sorts the caller's list in place, and an empty list throws at the get below.
        Collections.sort(valuesList);
        int topValue = valuesList.get(valuesList.size()-1);
        // Keeps values at or above 90% of the maximum, rounded up. For example, [3, 23, 25] gives
        // a threshold of 23 and returns [23, 25].
        int threshold = (int) Math.ceil(0.9 * topValue);
        for(int i : valuesList){
            if(threshold <= i){
                list.add(i);
            }
        }
        return list;
    }

    public static Double averagePercentageFromSmallestValues(ArrayList<Integer> list){
        Double result = 0.0;
        ArrayList<Integer> positiveValues = new ArrayList<>();
        for(int i : list) {
            if (i > 0)
                positiveValues.add(i);
        }
        Collections.sort(positiveValues);
        if(positiveValues.size() > 0){
            int highestNotZeroNumber = positiveValues.get(positiveValues.size() - 1);
            for (int i : positiveValues) {
                // Integer division floors each percentage before averaging. For example, [0, 5,
                // 10] keeps 5 and 10, giving 50 and 100 and a result of 75.0; a list with no
                // positive values returns 100.
                result = result + ((100 * i) / highestNotZeroNumber);
            }
            result = result / positiveValues.size();
            return result;
        }else {
            return 100d;
        }
    }
}
