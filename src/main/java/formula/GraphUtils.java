/*
 * Starts a depth-first visit from each node not yet reached and returns every component in the
 * order its root closes. Single nodes come back as one-element lists even without a self-loop.
 */
package formula;

import java.util.ArrayList;
import java.util.List;

/**
 * Strongly connected components of a directed graph (Tarjan). A component of more than one node
 * is a cycle.
 */
public class GraphUtils {

    /**
     * @param adjacency adjacency[node] lists the nodes (Integer) that node links to
     * @return every component, each a list of its nodes
     */
    public static List<List<Integer>> findCycles(List[] adjacency) {
        int size = adjacency.length;
        int[] index = new int[size];
        int[] lowLink = new int[size];
        boolean[] onStack = new boolean[size];
        ArrayList<Integer> stack = new ArrayList<Integer>();
        List<List<Integer>> components = new ArrayList<List<Integer>>();
        // Numbering starts at 1 so that 0 in index marks an unvisited node. The one-element array
        // lets every recursive call share the counter.
        int[] counter = {1};
        for (int node = 0; node < size; node++) {
            if (index[node] == 0) {
                visit(node, adjacency, index, lowLink, onStack, stack, components, counter);
            }
        }
        return components;
    }

    private static void visit(int node, List[] adjacency, int[] index, int[] lowLink, boolean[] onStack,
                              ArrayList<Integer> stack, List<List<Integer>> components, int[] counter) {
        index[node] = lowLink[node] = counter[0]++;
        stack.add(node);
        onStack[node] = true;
        for (Object next : adjacency[node]) {
            int target = (Integer) next;
            if (index[target] == 0) {
                visit(target, adjacency, index, lowLink, onStack, stack, components, counter);
                lowLink[node] = Math.min(lowLink[node], lowLink[target]);
            } else if (onStack[target]) {
                // An edge to a node still on the stack lowers lowLink with that node's index.
                // Edges to nodes in already closed components are ignored.
                lowLink[node] = Math.min(lowLink[node], index[target]);
            }
        }
        // For example, with edges 0→1, 1→0 and 1→2, node 2 closes first as [2], then 0 closes as
        // [1, 0].
        if (lowLink[node] == index[node]) {
            List<Integer> component = new ArrayList<Integer>();
            int member;
            do {
                member = stack.remove(stack.size() - 1);
                onStack[member] = false;
                component.add(member);
            } while (member != node);
            components.add(component);
        }
    }
}
