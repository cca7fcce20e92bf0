/**
 * This class holds data and methods that are used for non-player-controlled racers.
 */
public class Unit extends Racer
{	
	public int moveTimer = 0;	

	public int counter = 0;
	public int targetValue = 0;
    public int laneOffset;
    public int currentValue;	
    public boolean reversed = false;
    
    
    /**
     * Class constructor.
     * @param _game The game object associated with this car.
     * @param _startY The starting distance of the car along the track.
     * @param _slot The slot of the car in the pack.
     * @param _lane The starting lane of the car.
     * @param _ai The AI level of the car.
     * @param _weight The weight of the car.
     * @param _power The power of the car.
     * @param _airDrag The air drag level of the car.
     * @param _fuel The starting fuel of the car.
     */
	public Unit(Game _game, int _startY, byte _slot, int _lane, byte _ai, int _weight, int _power,
			int _airDrag, int _fuel) 
	{
		super(_game, _startY, _slot, _lane, _ai, _weight, _power);

		speedLevel = 0;
		
		airDrag = _airDrag;
		fuel = _fuel;
		
		// Lanes 0, 1 and 2 map to offsets -55, 0 and 55 from the road centre.
		laneOffset = (_lane - 1) * 55;		
	}
	
	
	
	/**
	 * Looks up the road centre at the given distance, stepping ahead through
	 * later segments while the distance is negative (segmentDist counts down
	 * to the segment's end).
	 * 
	 * @param i The distance left to the end of the segment.
	 * @param sector The segment to start from.
	 * @return The x of the road centre there.
	 */
	public int findNext(int i, int sector)
	{	
        int current = sector;
        // Negative i means the point lies past this segment's end. Each step moves to the next
        // segment and adds its length, read from segments[current + 1], until the point falls
        // inside one.
        while(i < 0)
        {
            current = game.nextSegment(current);
            i = i + game.segments[current + 1];
        }
        //landing on segment 1 from another segment is the next lap
        if(current == 1 && sector != 1)
        {
                return(game.computeTrackX(current, i, lap + 1));
        }
        else
        {
                return(game.computeTrackX(current, i, lap));
        }
	}

	/**
	 * Updates the car status.
	 */
	public void update() 
	{
		if(moveTimer <= 0)
		{		
			rollingDrag = game.wrap(game.random.nextInt(), 500);
			// nextInt() % 200 lies in -199..199, so the timer restarts at 601 to 999 updates
			// before rollingDrag is drawn again.
			moveTimer = game.random.nextInt() % 200 + 800;
		}
		else{
			moveTimer--;
		}	
		
		if(segmentChanged == true)
		{
			segmentChanged = false;
			
			// A nonzero entry at offset 2 of the next segment forces the lane by its sign: 1 +
			// sign gives lane 0 for a negative value and lane 2 for a positive one.
			if(game.segments[game.nextSegment(segment) + 2] != 0)
			{
				lane = 1 + game.sign(game.segments[game.nextSegment(segment) + 2]);
				laneOffset = (lane - 1) * 55;
			}
		}
		
		// Picks the racer one place ahead in raceOrder: (place + 9) % 10 is place - 1, with place
		// 0 wrapping to index 9. Slot 9 is handled as the player.
		byte targetSlot = game.raceOrder[ (game.slotPlaces[slotIndex] + 9) % 10];
		if(targetSlot == 9)
		{			
			selectLane(game.player);
		}
		else
		{			
			selectLane(game.racers[targetSlot]);			
		}
		
		// Desired lateral change is the road centre 50 units ahead, plus this car's lane offset,
		// minus its current x.
		targetValue = findNext(segmentDist - 50, segment) + laneOffset - prevX;
		
		currentValue = game.sign(angle) * power * Game.sinTable[absAngle];
		currentValue = currentValue / 6;
			
		reversed = false;	
		// A dead band of 5 either side keeps steer at 0 near the target. If the car must steer
		// further but its angle is already at the limit for its speed level, reversed makes gas
		// -1.
		if(currentValue > targetValue + 5)
		{		
			steer = -1;
			if(angle <= -45 + Game.steerLimits[speedLevel])			
				reversed = true;			
		}		
		else if(currentValue < targetValue - 5)
		{			
			steer = 1;
			if(angle >= 45 - Game.steerLimits[speedLevel])			
				reversed = true;
		}
		else
		{				
			steer = 0;
		}
		
		if(reversed == true)
		{			
			gas = -1;	
		}			
		else
		{			
			gas = 1;
		}
	}

	
	
	/**
	 * Determines whether or not the car should change lanes.
	 * @param _target The car to target for a lane change.
	 */
	public void selectLane(Racer _target)
	{
		boolean changeLane = false;
		
		// A lane change is wanted when this car is within 50 behind a same-lane target with a
		// lower speedLevel, or within 20 of it either way in the same lane.
		if(prevY > _target.prevY - 50 && prevY < _target.prevY &&
				_target.lane == lane &&
				_target.speedLevel < speedLevel)
		{
			
			changeLane = true;
		}
		
		if(prevY < _target.prevY + 20 && prevY > _target.prevY - 20 &&
				lane == _target.lane)
		{
			changeLane = true;
		}
		
		if(changeLane == true)
		{
			if(game.segments[game.nextSegment(segment) + 2] != 0)
			{
				lane = lane + game.sign(game.segments[game.nextSegment(segment) + 2]);
		
				// A step past lane 0 or 2 is undone by stepping twice the other way, e.g. lane 2
				// plus 1 gives 3, then 3 - 2 = 1.
				if(lane < 0 || lane > 2)
				{
					lane = lane - 2 * game.sign(game.segments[game.nextSegment(segment) + 2]);
				}
			}
			else
			{
				lane = game.wrap(game.random.nextInt(), 3);
			}

			laneOffset = (lane - 1) * 55;
		}
	}
}
