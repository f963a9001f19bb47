/*
 * Adds up the duration and size of one or more transfer attempts and reports them averaged per
 * attempt. append adds another result's totals and attempt count and clears the cached speed.
 * Every getter returns -1 while no attempt has been counted.
 */
package kz.meltetra.speedometer;

public class SpeedTestResult {
	private long duration;
	private long size;
	private int speed = 0;
	private int amount;

	public SpeedTestResult() {
		this.duration = 0;
		this.size = 0;
		this.amount = 0;
	}

	public SpeedTestResult(long duration, long size) {
		this.duration = duration;
		this.size = size;
		this.amount = 1;
	}

	public long getDuration() {
		return amount == 0 ? -1 : Math.round(duration / amount);
	}

	public long getSize() {
		return amount == 0 ? -1 : size / amount;
	}

	/**
	 * Computed from the totals as size times 8 over duration: 800000 over 2000 gives 3200. A zero
	 * duration divides by 1.
	 */
	public int getSpeed() {
		int result;
		if (amount == 0) {
			result = -1;
		} else {
			if (speed == 0) {
				speed = (int) (size * 8 / (duration == 0 ? 1 : duration));
			}
			result = speed;
		}
		return result;
	}
	
	public void append(SpeedTestResult res){
		if (res != null){
			this.duration+=res.duration;
			this.size+=res.size;
			
			this.amount+=res.amount;
			this.speed = 0;
		}
	}

	@Override
	public String toString() {
		return "SpeedTestResult [duration=" + getDuration() + ", size=" + getSize() + ", speed="
				+ getSpeed() + ", attempts=" + amount + "]";
	}
}
