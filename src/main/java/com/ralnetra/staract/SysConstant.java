package com.ralnetra.staract;

public class SysConstant {
	// Where Lua looks for a newer version of the game: the game's server (stubs/gameserver/GameServer.java here).
	public static final String UPDATE_URL = "http://localhost:8080/update";
}
