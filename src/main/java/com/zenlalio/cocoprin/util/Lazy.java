/*
 * Runs an action by chance. Each tryRun succeeds with probability 1/chance, and the policy then
 * changes chance, making later runs rarer after a success or likelier after a miss.
 */
package com.zenlalio.cocoprin.util;

import java.util.Random;

public class Lazy {
	private int chance = 1, factor = 1;
	private Policy policy = Policy.EVENTUALLY;
	private final Random random = new Random();
	private final Runnable action;

	public Lazy(Runnable action) {
		this.action = action;
	}
	
	public final Lazy configure(Policy policy, int val) {
		if(val <= 0) throw new IllegalArgumentException("‘val’ must be > 0");
		this.factor = val;
		this.policy = policy;
		return this;
	}
	
	// 1/chance の確率で実行し、ポリシーに従ってchanceを更新する
	public final boolean tryRun() {
		boolean result = false;
		// nextInt(chance) is 0 with probability 1/chance. configure does not reset chance from its
		// start of 1, so the first call always runs.
		if (random.nextInt(chance) == 0) {
			switch (policy) {
			case ESCALATE:
				chance += factor;
				break;
			case SUPER_ESCALATE:
				chance *= factor;
				break;
			case EVENTUALLY:
				chance *= factor;
				break;
			case STABLE_LAZY:
				chance = factor;
				break;
			}
			action.run();
			result = true;
		} else {
			switch (policy) {
			case ESCALATE:
				break;
			case SUPER_ESCALATE:
				break;
			case EVENTUALLY:
				// With EVENTUALLY and factor 4, a success sets chance from 1 to 4, then each miss
				// lowers it, 4 to 3 to 2 to 1, at which point a run is certain.
				chance--;
				break;
			case STABLE_LAZY:
				chance--;
				break;
			}
		}
		return result;
	}

	public enum Policy {
		ESCALATE, 
		SUPER_ESCALATE, 
		/**
		 * 一度実行して確率を下げる
		 */
		EVENTUALLY, 
		/**
		 * 時が経てば実行確率が上がる
		 */
		STABLE_LAZY
	}
}
