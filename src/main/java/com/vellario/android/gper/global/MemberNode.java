/*
 * Tree node that pairs a type code with a member; both constructors leave invisibleChildren null.
 */
package com.vellario.android.gper.global;

import java.util.List;

public class MemberNode{ 
    public List<MemberNode> invisibleChildren;
    public int type;
    public Group member;
    public MemberNode(){};
    public MemberNode(int type, Group member){this.type = type; this.member = member;}
}
