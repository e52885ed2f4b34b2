// Stand-in for the map library, which is not to be had: the map's state, with no members.
package N1

class h_2
