package de.cm.osm2po.tsp;

import static de.cm.osm2po.tsp.TspUtils.calcTourCosts;
import static de.cm.osm2po.tsp.TspUtils.isLast5TourOptimal;

import java.util.Arrays;

import de.cm.osm2po.tsp.TspUtils.ProgressCounter;
import de.cm.osm2po.tsp.TspUtils.ProgressEvent;
import de.cm.osm2po.tsp.TspUtils.ProgressEventConsumer;

/**
 * Alternative solver based on permutation with bound pruning.
 */
public class TspX {
	
	/**
	 * Private constructor: the class is only used through its static methods.
	 */
	private TspX() {}
	
	/**
	 * Builds a greedy starting tour and passes it on with a minimum cost of 0, so the overload
	 * below computes that tour's own cost as the first upper bound.
	 */
	public static int [] createPermuteAndPruneTour(long [][] mx, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
		 int [] tour = TspUtils.createGreedyTour(mx);
		 return improvePermuteAndPrune(mx, tour, 0, tolerance, pc, log);
	}
	
	public static int [] improvePermuteAndPrune(long [][] mx, int [] initialTour, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
		return improvePermuteAndPrune(mx, initialTour, 0, tolerance, pc, log);
	}
	
	/**
	 * A minCost of zero or less means the initial tour's cost is used as the starting upper bound.
	 * Returns the best tour found; the input array is left untouched.
	 */
	public static int [] improvePermuteAndPrune(long [][] mx, int [] initialTour, long minCost, double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
		if (minCost <= 0) {
			minCost = calcTourCosts(initialTour, mx);
		}
		// tour is permuted in place by the search, while minTour receives a copy of each accepted
		// tour, so the two must be separate arrays.
		int [] tour    = Arrays.copyOf(initialTour, initialTour.length);
		int [] minTour = Arrays.copyOf(initialTour, initialTour.length);
		long[] bps = calcInitialBounds(mx, tour);
		// Only positions 1 to length-2 are permuted, so the first and last entries stay fixed. The
		// returned cost is dropped because the result is read from minTour.
		permuteAndPrune(1, tour.length-2, mx, tour, 0, bps, minTour, minCost, tolerance, pc, log);
		return minTour;
	}
	
	/**
	 * Depth-first search in which positions before x1 are fixed and cost holds the summed edges up
	 * to tour[x1-1]. Returns the lowest cost known after this subtree, which the caller passes on
	 * as the new upper bound.
	 */
	private static long permuteAndPrune(int x1, int x2, long [][] mx, int [] tour, long cost, long[] bps, int [] mintour, final long mincost, final double tolerance, ProgressCounter pc, ProgressEventConsumer log) {
		
		long mc = mincost;
		
		// These events will be send, but the caller can ignore them.
		if (pc.inc()) log.accept(new ProgressEvent(tour, 0, ProgressEvent.Event.PONG, pc.toString()));
		if (2 == x1) log.accept(new ProgressEvent(tour, 0, ProgressEvent.Event.PING, pc.toString()));
		
		// With one free position left, the edges into and out of it complete the cost. Using <=
		// means an equally cheap tour also replaces the stored one.
		if (x1 == x2) {
			cost += mx[tour[x1-1]][tour[x1]];
			cost += mx[tour[x1]][tour[x1+1]];
			if (cost <= mc) {
				mc = cost;
				System.arraycopy(tour, 0, mintour, 0, tour.length);
				log.accept(new ProgressEvent(mintour, mc, ProgressEvent.Event.IMPROVED, pc.toString()));
				// Each accepted leaf is also refined by insertion and 2-opt, which can lower the
				// upper bound early and prune more branches.
				int [] improvedTour = TspUtils.improveTwoOpt(mx, TspUtils.improveInsertion(mx, tour));
				long improvedCost = calcTourCosts(improvedTour, mx);
				if (improvedCost < mc) {
					mc = improvedCost;
					System.arraycopy(improvedTour, 0, mintour, 0, mintour.length);
					log.accept(new ProgressEvent(improvedTour, improvedCost, ProgressEvent.Event.COSTREDUCED, pc.toString()));
				}
			} 
		} else if (isLast5TourOptimal(mx, tour, x1 - 1)) {
			long newBounds = calcNextBounds(mx, bps, tour, x1);
			if (tolerance > 0d) {                           // relax the bound by the tolerance
				// A larger lower bound prunes more, so the tolerance trades optimality for speed
				// and shrinks at deeper levels. Example: x1=2, x2=10, tolerance 0.1 gives 1 +
				// 7*0.1/10 = 1.07.
				double overbound = 1 + ((x2 - x1 -1) * tolerance) / x2;
				newBounds = (long)(newBounds * overbound);
			}
			// Swaps each candidate into slot x1, recurses, then swaps it back, so tour is
			// unchanged after the loop.
			for (int x = x1; x <= x2; x++) {
				long newCost = cost + mx[tour[x1 - 1]][tour[x]];
				if ((newCost + newBounds) <= mc) {
					int c = tour[x];
					tour[x] = tour[x1];
					tour[x1] = c;
					mc = permuteAndPrune(x1 + 1, x2, mx, tour, newCost, bps, mintour, mc, tolerance, pc, log);
					c = tour[x];
					tour[x] = tour[x1];
					tour[x1] = c;
				}
			}
			// Pops the frame that calcNextBounds pushed for this level, before the caller tries
			// its next candidate.
			resetPreviousBounds(mx.length, bps);
		}
		return mc;
	}
	
	
	/**
	 * Layout: bps[v] holds the sum of v's two cheapest edges, bps[v+n] holds their target vertices
	 * (second in the high 32 bits), bps[2n] holds the total bound, bps[2n+1] holds the stack top,
	 * and the stack grows from 2n+2.
	 */
	private static long []calcInitialBounds(long [][] mx, int [] tour) {
		long [] bps = new long[mx.length*10];                   // Space for initial bounds and segregate tour optimal trails
		long bounds = 0;
		for(int x = 1; x < tour.length; x++) {
			long minOut1  = TspUtils.INFINITY;
			long minOut2  = TspUtils.INFINITY;
			long minvOut1 = -1;
			long minvOut2 = -1;
			int vx = tour[x];
			for(int y = 1; y < tour.length; y++) {
				int vy = tour[y];
				if (vx != vy) {
					long out = mx[vx][vy];
					if (out <= minOut1) {
						minOut2 = minOut1;
						minvOut2 = minvOut1;
						minOut1 = out;
						minvOut1 = vy;
					} else 
					if (out < minOut2) {
						minOut2 = out;
						minvOut2 = vy;
					}
				}	
			}
		    long bound = minOut1 + minOut2;
			bounds += bound; 
		    bps[vx] = bound;    	                                // initial  bound for vertice 
		    bps[vx + mx.length] = (minvOut2 << 32) | minvOut1;  // initial segregation for vertice
		}
		// Each edge is counted from both of its ends, so the sum is halved.
		bounds >>= 1;                                           // Halve bound !!
		int bndIdx = mx.length << 1;
		bps[bndIdx]     = bounds;                               // First bound  
		int stackIdx   = bndIdx + 1;
	    // A top equal to its own index marks an empty stack.
	    bps[stackIdx]  = stackIdx;                              // First top of stack

		return bps;
	}
	
	/**
	 * Re-bounds v by its single nearest vertex among positions x1 onward. That neighbour is stored
	 * in both packed halves, and the cheapest edge is returned.
	 */
	private static long calcOneBound(long [][] mx, long [] bps, int [] tour, int x1, int v) {
		long minOut  = TspUtils.INFINITY; 		
		long minvOut = -1;
		long [] mxv = mx[v];
		for(int x = x1; x < tour.length; x++) {
			int vx = tour[x];
			if (v != vx) {
				long out = mxv[vx];
				if (out <= minOut) {
					minOut  = out;
					minvOut = vx;
				} 
			}	
		}
		bps[v]              = (minOut << 1);                    // (c 01 + 2opt) < (Sum step > 1 c 10)
		bps[v + mx.length] = (minvOut << 32) | minvOut;
		return minOut;
	}
	
	/**
	 * Removes the just-fixed vertex tour[x1-1] from the lower bound. Pushes the old total, then
	 * three slots (packed neighbours, old bound, vertex) for each vertex it re-bounds, then the
	 * count.
	 */
	private static long calcNextBounds(long [][] mx, long [] bps, int [] tour, int x1) {
		int bndIdx  = mx.length << 1;
		int stackIdx = (int)bps[bndIdx + 1];
		int v0       = tour[x1-1];
		long bnd0    = ((bps[v0] + 1) >> 1);                     // Divide by  2 works only for positive numbers !!
		long oldBounds = bps[bndIdx];
		long newBounds = oldBounds - bnd0;
		stackIdx++;
		bps[stackIdx] = oldBounds;
		long stackCounter = 0;
		for(int x = x1; x < tour.length-1; x++) {
			int vx = tour[x];
			long v12 = bps[vx + mx.length];                     // c 01 : c 02                 
			int v1 = (int)(v12);                                // segregate over first c 01 ?
			int v2 = (int)(v12>>>32);                           // segregate over second c 02 ?  
			// Only vertices whose stored nearest neighbours include v0 need a new bound, because
			// v0 is no longer free.
			if ((v1 == v0) || (v2 == v0)) {
				long bpsOld =  bps[vx];
				stackIdx++;
				bps[stackIdx] = v12;
				stackIdx++;
				bps[stackIdx] = bpsOld;
				stackIdx++;
				bps[stackIdx] = vx;
				stackCounter  += 1;
				long bndOld = (bpsOld + 1) >> 1;
				long bndNew = calcOneBound(mx, bps, tour, x1, vx);
				newBounds += (bndNew - bndOld); 
			} 	
		}
		stackIdx++;
		bps[stackIdx] = stackCounter;
		bps[bndIdx+1]  = stackIdx;
		// Adjusts for the first edge once tour[1] has been fixed.
		if (x1 == 2) {
			newBounds += correctFirstEdgeBounds(mx, bps, tour);
		}
		bps[bndIdx]     = newBounds;
		return newBounds;
	}
	
	/**
	 * If tour[1] is the second-nearest neighbour of tour[0], the delta is minus the edge cost's
	 * excess over the stored half-bound, less 1. If it is the nearest neighbour, the delta is the
	 * shortfall minus 1. Otherwise the delta is 0.
	 */
	private static long correctFirstEdgeBounds(long [][] mx, long [] bps, int [] tour) {
		int vs = tour[0];
		int vt = tour[1];
		long v12 = bps[vs + mx.length];                         // c 01 : c 02                 
		long bnd0 = (bps[vs] + 1) >>> 1;
		int v1 = (int)(v12);                                    // segregate over first c 01 ?
		int v2 = (int)(v12>>>32);                               // segregate over second c 02 ?
		long b;
		long overbound;
		long underbound;
		long boundsDelta = 0;
		if (v2 == vt) {                                         // We need first TWO min cost
		    b = mx[vs][v2];
		    overbound  = b - bnd0;
		    boundsDelta = -(overbound + 1);
		} else if (v1 == vt) {
			b = mx[vs][v1];
			underbound = bnd0 - b;
			boundsDelta = underbound - 1;
		} 
		return boundsDelta;
	}
	
	/**
	 * Undoes the most recent calcNextBounds frame in reverse push order. Returns false when the
	 * stack is empty.
	 */
	private static boolean resetPreviousBounds(int mxLen, long [] bps) {
		int bndIdx  = mxLen << 1;
		int stackIdx = (int)bps[bndIdx + 1];
		if (stackIdx == (bndIdx + 1)) return false;
		int n = (int)bps[stackIdx--];
		for(int i = 0; i < n; i++) {
			int vx = (int)bps[stackIdx--];
			long vb = bps[stackIdx--];
			long vt = bps[stackIdx--];
			bps[vx]        = vb;
			bps[vx + mxLen]  = vt;	
		}
		// The slot below the frame holds the total saved before the frame's entries were pushed.
		long oldBounds  = bps[stackIdx--];
		bps[bndIdx]      = oldBounds;
		bps[bndIdx + 1]  = stackIdx;
		return true;
	}
}
