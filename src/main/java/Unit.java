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
    public int turnDirection = 0;
    public boolean reversed = false;
    
    
    /**
     * Class constructor.
     * @param _game The game object associated with this car.
     * @param _rank The starting lane of the car.
     * @param _slot The position of the car in the pack.
     * @param _airDrag The air drag level of the car.
     * @param _fuel The starting fuel of the car.
     * @param _lap The starting lap of the car.
     * @param _segment The starting track segment of the car.
     * @param _offGate The amount of time that the car has to wait before moving.
     */
	public Unit(RaceGame _game, int _rank, int _slot, int _airDrag, int _fuel, 
			byte _lap, byte _segment, int _distance, int _offGate) 
	{
		super(_game, _slot, _lap, _rank, _segment, _distance, _offGate);

		speedLevel = 0;
		
		airDrag = _airDrag;
		fuel = _fuel;
		
		laneOffset = (_rank - 1) * 55;		
	}
	
	
	
	/**
	 * Looks up the track value at the given distance, stepping back through
	 * earlier sectors while the distance is negative.
	 * 
	 * @param i The distance into the sector.
	 * @param sector The sector to start from.
	 * @return The value from the track table.
	 */
	public int findNext(int i, int sector)
	{	
        int current = sector;
        while(i < 0)
        {
            current = TrackData.insertPoint(current);
            i = i + TrackData.trackClass[current + 1];
        }
        //stepping back into sector 1 from another sector looks up with lap + 1
        if(current == 1 && sector != 1)
        {
                return(TrackData.lookup(current, i, lap + 1));
        }
        else
        {
                return(TrackData.lookup(current, i, lap));
        }
	}

	/**
	 * Updates the car status.
	 */
	public void update() 
	{
		if(moveTimer <= 0)
		{		
			rollingPower = game.wrap(game.random.nextInt(), 500);
			moveTimer = game.random.nextInt() % 200 + 800;
		}
		else{
			moveTimer--;
		}	
		
		if(segmentChanged == true)
		{
			segmentChanged = false;
			
			if(game.segmentData[game.nextSector(segment) + 2] != 0)
			{
				rank = 1 + game.scale(game.segmentData[turnDirection + 2]);
				laneOffset = (rank - 1) * 55;
			}
		}
		
		byte targetSlot = game.laneTable[ (game.slotLane[slotIndex] + 9) % 10];
		if(targetSlot == 9)
		{			
			selectLane(game.player);
		}
		else
		{			
			selectLane(game.racers[targetSlot]);			
		}
		
		targetValue = findNext(segmentDist - 50, segment) + laneOffset - prevX;
		
		currentValue = game.scale(angle) * power * game.angleFactor[absAngle];
		currentValue = currentValue / 6;
			
		reversed = false;	
		if(currentValue > targetValue + 5)
		{		
			throttle = -1;
			if((angle) <= (0- 45) + game.speedSteer[speedLevel])			
				reversed = true;			
		}		
		else if(currentValue < targetValue - 5)
		{			
			throttle = 1;
			if(angle >= (0+ 45) - game.speedSteer[speedLevel])			
				reversed = true;
		}
		else
		{				
			throttle = 0;
		}
		
		if(reversed == true)
		{			
			skidState = -1;	
		}			
		else
		{			
			skidState = 1;
		}
	}

	
	
	/**
	 * Determines whether or not the car should change lanes.
	 * @param _target The car to target for a lane change.
	 */
	public void selectLane(Racer _target)
	{
		boolean changeLane = false;
		
		if(prevY > _target.prevY - 50 && prevY < _target.prevY &&
				_target.rank == rank &&
				_target.speedLevel < speedLevel)
		{
			
			changeLane = true;
		}
		
		if(prevY < _target.prevY + 20 && prevY > _target.prevY - 20 &&
				rank == _target.rank)
		{
			changeLane = true;
		}
		
		if(changeLane == true)
		{
			if(game.segmentData[game.nextSector(segment) + 2] != 0)
			{
				rank = rank + game.scale(game.segmentData[game.nextSector(segment) + 2]);
		
				if(rank < 0 || rank > 2)
				{
					rank = rank - 2 * game.scale(game.segmentData[game.nextSector(segment) + 2]);
				}
			}
			else
			{
				rank = game.wrap(game.random.nextInt(), 3);
			}

			laneOffset = (rank - 1) * 55;
		}
	}
}
