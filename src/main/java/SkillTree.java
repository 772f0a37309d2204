/*
 * Loads skill_tree.ini once into a shared table, on first lookup if needed, and returns the int
 * array stored under an id.
 */
import java.util.Hashtable;

public final class SkillTree
{
  static Hashtable treeTable;

  public static void loadTree()
  {
    if (treeTable != null)
      return;
    treeTable = ConfigReader.loadConfig("/skill_tree.ini", 0, 0, "skillTree", "UTF-8");
  }

  public static int[] getNodes(int id)
  {
    if (treeTable == null) loadTree();

    return (int[])treeTable.get(new Integer(id));
  }
}
