/*
 * Drives per-frame unit AI over the unit grid that loadLevel takes from LevelManager.tanks.
 * updateUnits makes two passes: the first re-scans targets through findTargets on a per-unit timer
 * and runs each unit's updateAI. The second walks units with command -2 along their waypoint
 * lists, setting the command to a chosen direction or 10, or clearing the path. findTargets reads
 * both cell layers of the level around a unit and writes its morale, enemies, goals, item target
 * and patrol destination. loadLevel resets the routeWorker that the constructor creates, so an
 * instance must exist first.
 */
package unnamed;

import java.util.Random;

import phone.Midlet;

public final class GameWorld
{
	public static ActorGroup routeWorker;	
	public static Unit[][] unitGrid;

	static
	{
		new Random();
	}

	public GameWorld()
	{			
		routeWorker = new ActorGroup(GameRules.levelManager, 50, false);
	}
	
	public static void loadLevel()
	{ 
		// The grid is the same array object as LevelManager.tanks, so both see the same units.
		unitGrid = LevelManager.tanks;
		routeWorker.reset();
	}
	
	/**
	 * Two passes over the grid, both walking indexes downward and skipping cell [0][0]; in
	 * multiplayer, only bot cells are taken, and under gameMode 1 the per-row filters differ
	 * between the passes.
	 */
	public final void updateUnits()
	{
		int i;
		Unit unit;
		
		i = unitGrid.length;
		while(--i >= 0)
		{
			int j = unitGrid[i].length;
			while(--j >= 0)
			{
				if(i != 0 || j != 0)
				{
					if(!GameRules.multiplayer || GameRules.isBotSlot((byte)i, (byte)j))
					{
						// In multiplayer under gameMode 1, this pass skips the last column of rows
						// 0 and 1.
						if(!GameRules.multiplayer || 
								GameState.gameMode != 1 || 
								j != unitGrid[i].length - 1 || 
								i > 1)
						{
							unit = unitGrid[i][j];								
														
							// A unit gets AI when it is partway along a path (waypointIndex above
							// 0), idle at its destination with no target, or without waypoints
							// while its route is not in ActorGroup.activeRoutes.
							if(unit != null && !unit.destroyed && (unit.waypointIndex > 0 || (unit.destX == unit.tileX && unit.destY == unit.tileY && unit.target == null) || (unit.waypoints == null && !ActorGroup.activeRoutes.contains(unit.route))))
							{					
								// Target scanning is throttled per unit: it reruns only once
								// scanInterval ms have passed since the last scan.
								if(Midlet.lastFrameTime - unit.lastScanTime > unit.scanInterval)
								{
									// With scanInterval 500 and a last scan at 1000, a frame at
									// 1400 skips the scan, while one at 1600 scans and stores
									// 1600.
									findTargets(unit);
									unit.lastScanTime = Midlet.lastFrameTime;
								}								
								
								unit.updateAI();								
							}
						}
					}
				}
			}
		}
		
		byte k = (byte)unitGrid.length;
		while(--k >= 0)
		{
			byte l = (byte)unitGrid[k].length;
			while(--l >= 0)
			{
				if(k != 0 || l != 0)
				{
					if(!GameRules.multiplayer || GameRules.isBotSlot(k, l))
					{
						// Under gameMode 1 this pass only takes rows 0 and 1 and drops the last
						// column there.
						if(!GameRules.multiplayer || GameState.gameMode != 1 || ((l != unitGrid[k].length - 1 || k > 1) && k <= 1))
						{
							unit = unitGrid[k][l];								
							
							// Only units whose command is -2 take part in waypoint stepping.
							if(unit != null && !unit.destroyed && unit.command == -2)
							{										
								// Reaching the destination ends the path, whatever waypoints
								// remain.
								if(unit.destX == unit.tileX && unit.destY == unit.tileY)
								{									
									unit.clearPath();
								}
								else if(unit.waypoints != null && (unit.patrolWaits == null || (unit.patrolWaits != null && Midlet.lastFrameTime - unit.patrolTime > unit.patrolWaits[unit.lastPatrolIndex] * 1000)) && unit.waypointIndex < unit.waypoints.length() && !unit.moved)
								{
								    // Stepping waits until patrolWaits[lastPatrolIndex] seconds
								    // have passed since patrolTime (a value of 3 means 3000 ms).
								    // It also skips units already marked moved and units past the
								    // last waypoint.
								    int next_tx;
									int next_ty;
									int tx = unit.tileX;
									int ty = unit.tileY;
									next_tx = unit.waypoints.getX(unit.waypointIndex);
									next_ty = unit.waypoints.getY(unit.waypointIndex);									
									
									// A path whose first waypoint is not the unit's route start cell is
									// dropped.
									if(unit.waypointIndex == 0 && (unit.routeStartX != next_tx || unit.routeStartY != next_ty))
									{
										// break leaves the column loop, so the remaining columns
										// of this row are not stepped this frame; the blocked-cell
										// case below does the same.
										unit.clearPath();
										break;										
									}									
									
									if(next_tx != tx || next_ty != ty)
									{	
										// The next waypoint counts as blocked when layer 1 holds
										// an object there or its slowdown is 0, and the path is
										// then dropped.
										if(LevelManager.cells[1][next_tx][next_ty] != null || LevelManager.getSlowdown(next_tx, next_ty) == 0)									
										{										
											unit.clearPath();
											break;											
										}
										else if(LevelManager.getSpeedFactor(next_tx, next_ty) == 0 && ((tx > next_tx && unit.facingDir == 8) || (tx < next_tx && unit.facingDir == -8) || (ty > next_ty && unit.facingDir == 4) || (ty < next_ty && unit.facingDir == 0)) && !unit.hold)
										{
											// On a cell with speed factor 0, a unit not on hold
											// whose facingDir matches the listed value for its
											// step direction gets command 10 instead of a chosen
											// direction.
											unit.command = 10;
										}
										else
										{
											unit.command = unit.chooseDirection(next_tx, next_ty, (byte)10);
										}
									}
									
									// The index advances only once the unit stands on the current
									// waypoint and a later one exists, so it never runs past the
									// last waypoint.
									if(unit.waypointIndex + 1 < unit.waypoints.length() && unit.tileX == unit.waypoints.getX(unit.waypointIndex) && unit.tileY == unit.waypoints.getY(unit.waypointIndex))
									{
										unit.waypointIndex++;
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
    /**
     * Scans the unit's bounds rectangle: friends add their range to morale; enemies set enemy to
     * the nearest by Manhattan distance, fallbackGoal to the one with the least getStrength, and
     * moraleThreshold to their range sum.
     */
    private static void findTargets(Unit unit)
    {
        // morale starts at the unit's own strength and grows by each friend's strength.
        // moraleThreshold is written only when an enemy is seen, so otherwise it keeps its earlier
        // value.
        int range = unit.getStrength();
        unit.morale = range;
                
        PlayerStats obj;        
        
        int enemyRange = 0;    
        int nearestDist = 10000;
        int dist;
       	int weakestHp = 0x7fffffff;
       	int tanks = 0;       	
        int attack_targets = 0;
        Decoration icon = null;
    
        int i;
        int j;

        // Bounds are inclusive at both ends: boundsX 3 with boundsW 4 scans columns 3 to 7, which
        // is five columns. Off-map cells are skipped, but the patrol check below still runs for
        // them.
        for(i = unit.boundsX; i <= unit.boundsW + unit.boundsX; i++)
        {
        	for(j = unit.boundsY; j <= unit.boundsH + unit.boundsY; j++)        
        	{
        		if(unit.tileX == i && unit.tileY == j)
        		{    
        			continue;
        		}
        		
	            if(i >= 0 && j >= 0 && i < LevelManager.mapWidth && j < LevelManager.mapHeight)
	            {
			        // Layer 1 is checked first, and layer 0 only when layer 1 is empty at that
			        // cell.
			        obj = LevelManager.cells[1][i][j];
			        
			        if(obj == null)
			        {
			            obj = LevelManager.cells[0][i][j];
			        }
			        
			        if(obj instanceof Unit)
			        {
			        	Unit other = (Unit)obj;
			        	
			        	if(other.destroyed)
			        	{        			            	
			        		// A destroyed unit that was this unit's goal clears goal, enemy and
			        		// fallbackGoal together.
			        		if(unit.goal == other)
			        		{
			        			unit.fallbackGoal = unit.enemy = unit.goal = null;
			        		}
			        	}
			        	else
			        	{
				            boolean is_friend = unit.team == other.team;
				            
				            // In multiplayer gameMode 1, a team 2 unit counts as friendly to
				            // team 0 or team 1 depending on the team 2 unit's sideFlag.
				            if(GameRules.multiplayer && GameState.gameMode == 1)
				            {
				            	if((unit.team == 2) && (other.team == 0 && unit.sideFlag || other.team == 1 && !unit.sideFlag))
				            	{
				            		is_friend = true;
				            	}
				            	
				            	if((other.team == 2) && (unit.team == 0 && other.sideFlag || unit.team == 1 && !other.sideFlag))
				            	{
				            		is_friend = true;
				            	}
				            }
				        	
				            if(is_friend)
				            {                    	
				            	range += other.getStrength();
				                unit.morale = range;
				            }
				            else if(!GameRules.multiplayer && 
				            		(unit.team != 0 && 
				            		other.team == 0) || unit.team == 0 ||
				            		GameRules.multiplayer)
				            {	                                     	
				                // A non-friend counts as an enemy in multiplayer, for a team 0
				                // unit, or for any other team only when the other unit is team 0.
				                // For example, in single play a team 1 unit ignores a team 2 unit.
				                dist = Math.abs(unit.tileX - i) + Math.abs(unit.tileY - j);
			
				                if(dist < nearestDist)
				                {
				                    nearestDist = dist;
				                    unit.enemy = other;                    
				                }
				                
				                // Ties keep the first enemy scanned for both nearest and weakest,
				                // since both tests are strict.
				                if(weakestHp > other.getStrength())
				                {
				                	weakestHp = other.getStrength();
				                	unit.fallbackGoal = other;
				                }
				                
				                enemyRange += other.getStrength();
				                unit.moraleThreshold = enemyRange;
				                tanks++;	                	                		               
				            }
			        	}
			        }
			        else if(obj instanceof Decoration)
			        {
			        	Decoration deco = (Decoration)obj;
			        	
			        	// Only in multiplayer, decorations with effectType outside 25 to 39 are
			        	// counted, and only while the unit has no itemTarget; icon ends up as the
			        	// last one scanned.
			        	if(GameRules.multiplayer && (deco.effectType < 25 || deco.effectType > 39))
			        	{
			        		if(unit.itemTarget == null)
			        		{
			        			icon = deco;	
			            		attack_targets++;
			        		}		        		
			        	}
			        }
	            }
		        
		        //AUTOPATROL
		        if(GameRules.multiplayer && 
		        		LevelManager.waypoints != null && 
		        		(unit.team < 2 || GameState.gameMode == 0) && 
		        		unit.enemy == null)
			    {
		        	// The rival team is 1 for team 0 and 0 for every other team, and its last grid
		        	// entry is the tank that distances are measured to.
		        	byte enemy_team = (byte)((unit.team == 0) ? 1 : 0);
		        		        	
		        	// This check runs for every scanned cell, including off-map ones, and stops
		        	// once an enemy has been set earlier in the scan.
		        	for(byte k = (byte)LevelManager.waypoints.length; --k >= 0;)
		        	{
		        		if(LevelManager.waypoints[k][0] == i && LevelManager.waypoints[k][1] == j)
		        		{
		        			if(unit.patrolWaypoint != -1 && GameState.gameMode == 1)
		        			{
		        				int currentDist = Math.abs(LevelManager.waypoints[unit.patrolWaypoint][0] - LevelManager.tanks[enemy_team][LevelManager.tanks[enemy_team].length - 1].tileX) + Math.abs(LevelManager.waypoints[unit.patrolWaypoint][1] - LevelManager.tanks[enemy_team][LevelManager.tanks[enemy_team].length - 1].tileY);
		        				int candidateDist = Math.abs(LevelManager.waypoints[k][0] - LevelManager.tanks[enemy_team][LevelManager.tanks[enemy_team].length - 1].tileX) + Math.abs(LevelManager.waypoints[k][1] - LevelManager.tanks[enemy_team][LevelManager.tanks[enemy_team].length - 1].tileY);
		        				
		        				// Under gameMode 1 the patrol point moves to a waypoint only if
		        				// it is more than 2 cells nearer the last tank of the enemy team,
		        				// e.g. 5 against 8.
		        				if(candidateDist + 2 < currentDist)
		        				{
		        					unit.patrolWaypoint = k;
			        				unit.destX = LevelManager.waypoints[unit.patrolWaypoint][0];
	    				            unit.destY = LevelManager.waypoints[unit.patrolWaypoint][1];	      
		        				}
		        			}
		        			else if(GameState.gameMode == 1 || (GameState.gameMode == 0 && k != unit.patrolWaypoint))
		        			{
		        				// Otherwise, under gameMode 1 a unit with no patrol point takes a
		        				// matching waypoint, and under gameMode 0 it moves to any matching
		        				// waypoint other than its current one.
		        				unit.patrolWaypoint = k;
		        				unit.destX = LevelManager.waypoints[unit.patrolWaypoint][0];
				                unit.destY = LevelManager.waypoints[unit.patrolWaypoint][1];	      				                
		        			}
		        		}
		        	}
			    }
        	}
        }
        
        if(attack_targets == 0)
        {
        	// A unit that already holds an itemTarget counts no decorations, so its target is
        	// cleared here and can be picked again on a later scan.
        	unit.itemTarget = null;
        }
        else if(GameRules.multiplayer)
        {
        	// In multiplayer, a unit that has a patrol waypoint gets no item target.
        	unit.itemTarget = (unit.patrolWaypoint == -1) ? icon : null;
        }
        else
        {
        	unit.itemTarget = icon;
        }
        
        if(tanks == 0)
        {
        	// With no enemy in range, all three target fields are cleared.
        	unit.fallbackGoal = unit.enemy = unit.goal = null;
        }
    }
}
