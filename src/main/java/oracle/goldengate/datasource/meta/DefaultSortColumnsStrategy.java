package oracle.goldengate.datasource.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * This is an implementation of SortColumnsStrategy that orders the<br>
 * columns of a table by name.
 */
public class DefaultSortColumnsStrategy implements SortColumnsStrategy
{
   /**
    * This implementation of the SortColumnStrategy interface sorts all the
    * columns in the TableMetaData lexicographically by name.
    * 
    * @param tableMetaData
    *           The TableMetaData containing the columnMetaData to be sorted
    * @return The sorted order of columns to be written. Each value is a
    *         zero-based offset referencing a column in the TableMetaData
    *         instance passed in as input.
    */
   @Override
   public int[] getColumnOrder(TableMetaData tableMetaData)
   {
      // Create a list of column names in each column
      List<ColumnMetaData> colMetas = tableMetaData.getColumnMetaData();

      // Pairs each name with its original position so the sort result can be mapped back to
      // indexes.
      List<Pair<String, Integer>> names = new ArrayList<Pair<String, Integer>>(colMetas.size());
      for (int i = 0; i < colMetas.size(); i++)
      {
         names.add(Pair.of(colMetas.get(i).getColumnName(), i));
      }

      // First order the columns based on name
      Collections.sort(names, new Comparator<Pair<String, Integer>>()
      {
         // Case-sensitive String order; duplicate names keep their original relative order because
         // Collections.sort is stable.
         @Override
         public int compare(Pair<String, Integer> o1, Pair<String, Integer> o2)
         {
            // Compare the name of the two column pairs
            return o1.getKey().compareTo(o2.getKey());
         }
      });

      // Now the returned order based on the sorted name order
      int[] result = new int[colMetas.size()];
      for (int i = 0; i < result.length; i++)
      {
         // result[i] is the original index of the i-th name in sorted order, e.g. names B, A, C
         // give 1, 0, 2.
         result[i] = names.get(i).getValue();
      }

      return result;
   }

}
